/*
 * Tweens offsetX back to 0 over 180 ms; a later animateTo or snapTo on offsetX cancels it
 * mid-flight.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun resetOffsetAfterRelease(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f, tween(durationMillis = 180))
}
