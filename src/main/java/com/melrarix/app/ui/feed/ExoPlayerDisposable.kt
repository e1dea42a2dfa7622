/*
 * Undoes a player setup when a Compose disposable effect ends: it detaches the current texture
 * view, removes the listener, then releases the player. A null player makes this a no-op.
 */
package com.melrarix.app.ui.feed

import android.view.TextureView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposable(
    private val exoPlayer: ExoPlayer?,
    private val listener: Player.Listener,
    private val textureView: MutableState<TextureView?>,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer?.apply {
            val view = textureView.value
            if (view != null) {
                videoComponent?.clearVideoTextureView(view)
            }
            removeListener(listener)
            release()
        }
    }
}
