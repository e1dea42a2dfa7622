package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Plays or pauses the sound preview. The playing flag follows the player through its listener;
 * a preview that has ended starts again from the beginning.
 */
internal fun toggleSoundPlayback(audioPlayer: ExoPlayer, isPlayingState: MutableState<Boolean>) {
    if (isPlayingState.value || audioPlayer.isPlaying) {
        audioPlayer.pause()
    } else {
        if (audioPlayer.playbackState == Player.STATE_ENDED) audioPlayer.seekTo(0L)
        if (audioPlayer.playbackState == Player.STATE_IDLE) audioPlayer.prepare()
        audioPlayer.play()
    }
}
