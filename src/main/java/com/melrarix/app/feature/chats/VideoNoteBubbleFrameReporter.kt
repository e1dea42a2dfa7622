/*
 * Stores a measured bubble frame in shared state before passing it to the callback, so the state
 * already holds it when the callback runs.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

private class VideoNoteBubbleFrameReporter(
  private val frame: Rect,
  private val onFrameChanged: (Rect) -> Unit,
  private val bubbleFrame: MutableState<Rect>,
) {
  suspend operator fun invoke() {
      bubbleFrame.value = frame
      onFrameChanged(frame)
  }
}
