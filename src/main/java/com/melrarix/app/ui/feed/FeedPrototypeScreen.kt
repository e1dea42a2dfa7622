/*
 * Renders a static feed mock-up: a vertical gradient screen with a header block, a 9:16 video card
 * and a footer line spread from top to bottom. The only screen-level state is a saved tap counter
 * in FeedPrototypeScreen. It flows down into FeedVideoCard as a plain Int and comes back up
 * through the onHeartClick lambda, which DonateHeartButton calls on each tap. DonateHeartButton
 * keeps its own scale and rotation animation state and restarts both from rest on each tap. The
 * preview wraps the screen in the app theme so the typography and shapes it reads are defined.
 */
package com.melrarix.app.ui.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.melrarix.app.ui.theme.MelrarixTheme
import com.melrarix.app.ui.theme.FeedGradientBottom as feedGradientBottom
import com.melrarix.app.ui.theme.FeedGradientTop as feedGradientTop
import com.melrarix.app.ui.theme.Gold500 as gold500
import com.melrarix.app.ui.theme.Ink900 as ink900
import com.melrarix.app.ui.theme.VideoAccent as videoAccent
import com.melrarix.app.ui.theme.VideoGlow as videoGlow
import com.melrarix.app.ui.theme.VideoGradientEnd as videoGradientEnd
import com.melrarix.app.ui.theme.VideoGradientMiddle as videoGradientMiddle
import com.melrarix.app.ui.theme.VideoGradientStart as videoGradientStart
import com.melrarix.app.ui.theme.White as white
import kotlinx.coroutines.launch

@Composable
fun FeedPrototypeScreen(modifier: Modifier = Modifier) {
    // rememberSaveable keeps the count across configuration changes such as rotation. It starts at
    // 0 and grows by one per heart tap.
    var heartClicks by rememberSaveable { mutableIntStateOf(0) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(feedGradientTop, feedGradientBottom),
                ),
            )
            .padding(horizontal = 20.dp, vertical = 18.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // SpaceBetween pins the header to the top and the footer row to the bottom, and centres
        // the card in whatever height is left between them.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Text(
                    text = "Melrarix",
                    style = MaterialTheme.typography.displayLarge,
                    color = ink900,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Android foundation: visual tokens + feed card + golden donate heart",
                    style = MaterialTheme.typography.bodyMedium,
                    color = ink900.copy(alpha = 0.82f),
                )
            }

            // The card gets the count as a value and a lambda that writes back here, so
            // heartClicks has a single owner and the card holds no state of its own.
            FeedVideoCard(
                clicks = heartClicks,
                onHeartClick = { heartClicks += 1 },
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Next: auth -> feed data -> real video player",
                    style = MaterialTheme.typography.labelLarge,
                    color = ink900.copy(alpha = 0.82f),
                )
            }
        }
    }
}

/**
 * Draws the card from back to front in declaration order: two blurred glow circles, a label pill,
 * a centred play icon with no click handler, the heart button with its count at the right edge,
 * and caption text at the bottom left.
 */
@Composable
private fun FeedVideoCard(
    clicks: Int,
    onHeartClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Height follows width at 9:16, so a card 360dp wide is 640dp tall. clip comes before
    // background so the gradient gets the rounded corners. The trailing padding insets every child
    // by 20dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(9f / 16f)
            .clip(MaterialTheme.shapes.large)
            .background(
                Brush.linearGradient(
                    colors = listOf(videoGradientStart, videoGradientMiddle, videoGradientEnd),
                ),
            )
            .border(1.dp, white.copy(alpha = 0.25f), MaterialTheme.shapes.large)
            .padding(20.dp),
    ) {
        // graphicsLayer translation is in pixels, not dp, so how far this glow shifts up and left
        // changes with screen density. The card's clip cuts off the part that is pushed past the
        // corner.
        Box(
            modifier = Modifier
                .size(180.dp)
                .align(Alignment.TopStart)
                .graphicsLayer(translationX = -50f, translationY = -40f)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            videoGlow.copy(alpha = 0.75f),
                            Color.Transparent,
                        ),
                    ),
                    shape = CircleShape,
                ),
        )

        // Mirrors the first glow, shifted 45px down and right from the bottom-end corner and
        // clipped the same way.
        Box(
            modifier = Modifier
                .size(220.dp)
                .align(Alignment.BottomEnd)
                .graphicsLayer(translationX = 45f, translationY = 45f)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            videoAccent.copy(alpha = 0.72f),
                            Color.Transparent,
                        ),
                    ),
                    shape = CircleShape,
                ),
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .clip(CircleShape)
                .background(white.copy(alpha = 0.2f))
                .padding(horizontal = 12.dp, vertical = 7.dp),
        ) {
            Text(
                text = "Random feed",
                style = MaterialTheme.typography.labelLarge,
                color = white,
            )
        }

        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(74.dp)
                    .clip(CircleShape)
                    .background(white.copy(alpha = 0.18f))
                    .border(1.dp, white.copy(alpha = 0.35f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it.
                Icon(
                    imageVector = Icons.Rounded.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = white,
                )
            }
        }

        // Stacks the heart and its count on one centred vertical axis at the card's right edge.
        Column(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DonateHeartButton(onClick = onHeartClick)
            Spacer(modifier = Modifier.height(10.dp))
            // Shows the raw decimal count with no grouping or abbreviation.
            Text(
                text = clicks.toString(),
                style = MaterialTheme.typography.titleMedium,
                color = white,
                fontWeight = FontWeight.Bold,
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth(0.82f),
        ) {
            Text(
                text = "@melrarix.creator",
                style = MaterialTheme.typography.labelLarge,
                color = white.copy(alpha = 0.95f),
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Golden donate heart is available right on the feed card.",
                style = MaterialTheme.typography.bodyMedium,
                color = white.copy(alpha = 0.92f),
            )
        }
    }
}

/**
 * Draws a 72dp gold circle with a heart icon. On tap it calls onClick, then plays a scale pop and
 * a rotation wiggle at the same time. The Animatables and the coroutine scope are remembered with
 * the button, so any running animation is cancelled when the button leaves composition.
 */
@Composable
internal fun DonateHeartButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val scale = remember { Animatable(1f) }
    val rotation = remember { Animatable(0f) }
    // Passing this interaction source with indication set to null removes the default ripple,
    // leaving the scale pop as the only touch feedback.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .graphicsLayer(
                scaleX = scale.value,
                scaleY = scale.value,
                rotationZ = rotation.value,
            )
            .size(72.dp)
            .clip(CircleShape)
            .background(gold500.copy(alpha = 0.98f))
            .border(1.dp, white.copy(alpha = 0.55f), CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) {
                // onClick runs synchronously before the animation coroutine starts, so the count
                // updates even if that animation is later cancelled.
                onClick()
                scope.launch {
                    // Restart the pop and wiggle from rest on every tap.
                    scale.stop()
                    rotation.stop()
                    scale.snapTo(1f)
                    rotation.snapTo(0f)

                    // The child launch runs the wiggle alongside the scale pop. The outer
                    // coroutine does not finish until this child completes.
                    launch {
                        // The wiggle runs -9°, then 9°, then -5°, then 0°, with linear easing. Its
                        // steps last 45 + 70 + 65 + 70 = 250ms in total.
                        rotation.animateTo(
                            targetValue = -9f,
                            animationSpec = tween(durationMillis = 45, easing = LinearEasing),
                        )
                        rotation.animateTo(
                            targetValue = 9f,
                            animationSpec = tween(durationMillis = 70, easing = LinearEasing),
                        )
                        rotation.animateTo(
                            targetValue = -5f,
                            animationSpec = tween(durationMillis = 65, easing = LinearEasing),
                        )
                        rotation.animateTo(
                            targetValue = 0f,
                            animationSpec = tween(durationMillis = 70, easing = LinearEasing),
                        )
                    }

                    // A damping ratio of 0.38 is underdamped, so scale overshoots past 1.48 and
                    // oscillates before settling. animateTo suspends until the spring settles, so
                    // the shrink below begins only after that.
                    scale.animateTo(
                        targetValue = 1.48f,
                        animationSpec = spring(
                            dampingRatio = 0.38f,
                            stiffness = 560f,
                        ),
                    )
                    // A 140ms tween returns the circle to its resting size, which the next tap's
                    // snapTo also assumes.
                    scale.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(durationMillis = 140),
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The tint is a fixed colour, not a theme token, so it does not follow theme changes.
        Icon(
            imageVector = Icons.Rounded.Favorite,
            contentDescription = "Donate",
            modifier = Modifier.size(34.dp),
            tint = Color(0xFFFF6A1F),
        )
    }
}

@Preview
@Composable
private fun FeedPrototypeScreenPreview() {
    // MelrarixTheme supplies the MaterialTheme typography and shapes that the screen reads.
    MelrarixTheme {
        // The preview has no arguments, so it shows the counter at its starting value of 0.
        FeedPrototypeScreen()
    }
}
