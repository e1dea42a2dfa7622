/*
 * Cleans up a fullscreen video player when its Compose effect leaves composition. The listener is
 * removed first, so it stays attached only until release, and then the player is released.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class FullscreenVideoDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
