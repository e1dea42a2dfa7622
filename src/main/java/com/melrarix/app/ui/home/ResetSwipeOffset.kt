/*
 * Suspends while it animates the given Animatable back to zero with a 220 ms tween, so it must be
 * called from a coroutine.
 */
package com.melrarix.app.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun resetSwipeOffset(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f, animationSpec = tween(220))
}
