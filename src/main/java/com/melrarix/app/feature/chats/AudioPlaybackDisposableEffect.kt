/*
 * Releases the chat audio playback controller when Compose disposes the effect holding this
 * result.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.DisposableEffectResult

internal class AudioPlaybackDisposableEffect(
    private val audioPlaybackController: ChatAudioPlaybackController,
) : DisposableEffectResult {
    override fun dispose() {
        audioPlaybackController.release()
    }
}
