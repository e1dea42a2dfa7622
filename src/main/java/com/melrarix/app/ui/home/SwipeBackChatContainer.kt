package com.melrarix.app.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.launch

/**
 * Hosts a full-screen route that a rightward swipe closes: the content follows the finger, and a
 * release past a third of the width slides it out and calls onBack; a shorter one springs back.
 */
@Composable
fun SwipeBackChatContainer(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    Box(
        modifier = modifier
            .pointerInput(onBack) {
                val width = size.width.toFloat()
                detectHorizontalDragGestures(
                    onHorizontalDrag = { change, dragAmount ->
                        change.consume()
                        // Only rightward travel moves the route; it never goes left of its place.
                        scope.launch { snapSwipeOffset(offsetX, (offsetX.value + dragAmount).coerceIn(0f, width)) }
                    },
                    onDragEnd = {
                        scope.launch {
                            if (offsetX.value > width / 3f) {
                                offsetX.animateTo(width, animationSpec = tween(180))
                                onBack()
                                snapSwipeOffset(offsetX, 0f)
                            } else {
                                resetSwipeOffset(offsetX)
                            }
                        }
                    },
                    onDragCancel = { scope.launch { resetSwipeOffset(offsetX) } },
                )
            }
            .graphicsLayer { translationX = offsetX.value },
    ) {
        content()
    }
}
