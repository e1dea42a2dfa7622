/*
 * Animates the offset to 0 with a 180 ms tween; the body matches settleOffsetFromStart exactly.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun settleOffsetFromEnd(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 180),
    )
}
