/*
 * Wraps a playback controller as a Compose disposable result, so disposing the effect releases the
 * controller.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.DisposableEffectResult

private class PlaybackControllerDisposable(
  private val playbackController: ChatAudioPlaybackController,
) : DisposableEffectResult {
  override fun dispose() {
      playbackController.release()
  }
}
