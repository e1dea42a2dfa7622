/*
 * Releases the given player when its Compose disposable effect ends. The player here is never
 * null.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VideoViewerExoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
