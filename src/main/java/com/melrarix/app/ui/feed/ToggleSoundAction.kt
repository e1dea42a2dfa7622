/*
 * Wraps a player and its playing flag as a no-argument callback that calls toggleSoundPlayback
 * each time.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class ToggleSoundAction(
    private val audioPlayer: ExoPlayer,
    private val isPlayingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toggleSoundPlayback(audioPlayer, isPlayingState)
    }
}
