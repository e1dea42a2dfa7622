/*
 * Animates a video-note bubble's horizontal drag offset back to zero over 220 ms. The call
 * suspends until the animation finishes or is interrupted.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private class VideoNoteOnlyMessageBubbleDragReset1(
        private val dragOffsetX: Animatable<Float, AnimationVector1D>,
) {
  suspend operator fun invoke() {
      dragOffsetX.animateTo(targetValue = 0f, animationSpec = tween(durationMillis = 220))
  }
}
