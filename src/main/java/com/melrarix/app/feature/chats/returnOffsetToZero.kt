/*
 * Animates the offset back to 0 over 220 ms, suspending until it settles or another animation
 * cancels it.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun returnOffsetToZero(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 220),
    )
}
