package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Sets a drag offset to the next value at once, without animation, stopping any running animation.
 */
private suspend fun Animatable<Float, AnimationVector1D>.snapDragOffset(next: Float) {
    snapTo(next)
}
