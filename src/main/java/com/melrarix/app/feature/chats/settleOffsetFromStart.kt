/*
 * Animates the offset to 0 over 180 ms, shorter than returnOffsetToZero's 220 ms tween.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun settleOffsetFromStart(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 180),
    )
}
