/*
 * Compose effect result that releases the chat audio playback controller when its effect is
 * disposed.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.DisposableEffectResult

internal class AudioPlaybackDisposable(private val audioPlaybackController: ChatAudioPlaybackController) : DisposableEffectResult {
    override fun dispose() {
        audioPlaybackController.release()
    }
}
