/*
 * Suspends while offsetX tweens back to 0 over 180 ms, cancelling any animation already running on
 * it.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun resetOffset(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f, tween(durationMillis = 180))
}
