/*
 * Tears down a video note's ExoPlayer when its Compose effect is disposed. It detaches the texture
 * view, removes the listener, releases the player and logs the release by message and attachment
 * id.
 */
package com.melrarix.app.feature.chats

import android.view.TextureView
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.MessageAttachmentDto

internal class VideoNoteDisposable(
    private val exoPlayer: ExoPlayer,
    private val textureView: TextureView,
    private val listener: Player.Listener,
    private val message: ChatMessageDto,
    private val attachment: MessageAttachmentDto,
) : DisposableEffectResult {
    override fun dispose() {
        // The view and listener are detached first, while the player is still unreleased.
        exoPlayer.videoComponent?.clearVideoTextureView(textureView)
        exoPlayer.removeListener(listener)
        exoPlayer.release()
        ChatPerfLog.onVideoNotePlayerReleased(message.id, attachment.id)
    }
}
