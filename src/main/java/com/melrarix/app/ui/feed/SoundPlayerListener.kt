/*
 * Keeps a Compose playing flag in step with the player's own playing state.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class SoundPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val player: ExoPlayer?,
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // When playback ends, the flag is cleared and the player seeks back to zero. The next play
        // then starts from the beginning instead of the end.
        if (playbackState == Player.STATE_ENDED) {
            isPlayingState.value = false
            player?.seekTo(0L)
        }
    }
}
