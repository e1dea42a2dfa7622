package com.melrarix.app.feature.chats

import android.view.TextureView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.MessageAttachmentDto

/**
 * Detaches the texture view and listener before releasing, so the released player neither renders
 * into the view nor calls back into the note's state.
 */
internal fun disposeVideoNotePlayer(
    player: ExoPlayer,
    textureView: TextureView,
    listener: Player.Listener,
    message: ChatMessageDto,
    attachment: MessageAttachmentDto,
) {
    VideoNoteDisposable(player, textureView, listener, message, attachment).dispose()
}
