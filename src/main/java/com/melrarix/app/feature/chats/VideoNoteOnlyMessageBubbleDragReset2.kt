/*
 * Eases the bubble's drag offset back to rest over 220 ms and suspends until that animation ends
 * or is cancelled.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private class VideoNoteOnlyMessageBubbleDragReset2(
        private val dragOffsetX: Animatable<Float, AnimationVector1D>,
) {
  suspend operator fun invoke() {
      dragOffsetX.animateTo(targetValue = 0f, animationSpec = tween(durationMillis = 220))
  }
}
