/*
 * Opens an attachment by logging the request and then replacing the shared openedAttachment holder
 * with a new OpenedAttachmentState built from the message, the attachment, the optional source
 * bounds and the wide flag.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.MessageAttachmentDto

internal class OpenAttachmentAction(
    private val openedAttachment: MutableState<OpenedAttachmentState?>
) : (ChatMessageDto, MessageAttachmentDto, Rect?, Boolean) -> Unit {
    override fun invoke(
        message: ChatMessageDto,
        attachment: MessageAttachmentDto,
        sourceRect: Rect?,
        wide: Boolean
    ) {
        ChatPerfLog.d(
            "CHATMEDIA-OPEN msg=${message.id} att=${attachment.id} type=${attachment.type} source=$sourceRect wide=$wide"
        )
        // Each call replaces any attachment already open. sourceRect may be null.
        openedAttachment.value = OpenedAttachmentState(message, attachment, sourceRect, wide)
    }
}
