/*
 * Suspends while offsetX tweens to target over 220 ms, returning when the animation finishes or is
 * cancelled.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun animateOffsetTo(offsetX: Animatable<Float, AnimationVector1D>, target: Float) {
    offsetX.animateTo(target, tween(durationMillis = 220))
}
