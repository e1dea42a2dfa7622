/*
 * Jumps the drag offset to the given position with no animation, which also cancels any animation
 * running on it.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private class VideoNoteOnlyMessageBubbleDragSnap(
        private val dragOffsetX: Animatable<Float, AnimationVector1D>,
        private val next: Float,
) {
  suspend operator fun invoke() {
      dragOffsetX.snapTo(next)
  }
}
