/*
 * Jumps the Animatable straight to next with no animation, which cancels any animation running on
 * it; it must be called from a coroutine.
 */
package com.melrarix.app.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapSwipeOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    next: Float,
) {
    offsetX.snapTo(next)
}
