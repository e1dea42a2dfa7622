/*
 * Cancels the voice recorder when the disposable effect that returned this object is disposed.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.DisposableEffectResult

internal class ChatVoiceRecorderDisposable(
    private val voiceRecorder: ChatVoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        voiceRecorder.cancel()
    }
}
