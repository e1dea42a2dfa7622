/*
 * Cleanup for the sound player. It removes the listener before releasing the player, and does
 * nothing when the player is null.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class SoundPlayerDisposable(
    private val player: ExoPlayer?,
    private val listener: SoundPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player?.removeListener(listener)
        player?.release()
    }
}
