/*
 * Jumps offsetX straight to next with no animation, cancelling any tween running on it.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapOffsetTo(offsetX: Animatable<Float, AnimationVector1D>, next: Float) {
    offsetX.snapTo(next)
}
