/*
 * Animates the offset to the given target with a 220 ms tween, suspending until it ends or is
 * cancelled.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateOffsetTo(
    offsetX: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
    offsetX.animateTo(
        targetValue = target,
        animationSpec = tween(durationMillis = 220),
    )
}
