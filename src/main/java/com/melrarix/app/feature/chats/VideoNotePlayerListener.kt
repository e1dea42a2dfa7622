/*
 * Mirrors ExoPlayer events for one video note attachment into Compose state: readiness, known
 * duration and whether it is playing. It also logs each playback-state change.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.MessageAttachmentDto

internal class VideoNotePlayerListener(
    private val exoPlayer: ExoPlayer,
    private val message: ChatMessageDto,
    private val attachment: MessageAttachmentDto,
    private val playerReadyDelegate: MutableState<Boolean>,
    private val durationMsDelegate: MutableLongState,
    private val isPlayingDelegate: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Readiness is true only in STATE_READY, so buffering, idle or ended clears it.
        playerReadyDelegate.value = playbackState == Player.STATE_READY
        // The previous duration is kept while the player reports no positive duration, such as the
        // negative unset value.
        durationMsDelegate.longValue = exoPlayer.duration.takeIf { it > 0L } ?: durationMsDelegate.longValue
        ChatPerfLog.d(
            "CHATPLAYER videonote state msg=${message.id} att=${attachment.id} " +
                "state=$playbackState ready=${playerReadyDelegate.value}",
        )
    }

    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
        isPlayingDelegate.value = isPlayingNow
    }
}
