/*
 * Pairs one attachment with its message and an isMine flag; data class equality compares all three
 * fields.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.MessageAttachmentDto

internal data class ChatAttachmentEntry(
    val message: ChatMessageDto,
    val attachment: MessageAttachmentDto,
    val isMine: Boolean,
)
