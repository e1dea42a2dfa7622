package com.melrarix.app.core.whisper

import com.melrarix.app.core.model.MessageAttachmentDto

/**
 * A buffered whisper-room message.
 */
data class WhisperBufferedMessage(
    val id: Int,
    val roomId: String,
    val senderTag: String,
    val kind: String,
    val content: String? = null,
    val attachments: List<MessageAttachmentDto>? = null,
    val payloadType: String? = null,
    val payloadIds: List<Int>? = null,
    val payloadConsent: Boolean? = null,
    val payloadContentProtectionEnabled: Boolean? = null,
    val payloadUsername: String? = null,
    val payloadAvatarUrl: String? = null,
    val replyToId: Int? = null,
    val replyToContent: String? = null,
    val replyToSenderName: String? = null,
    val replyToSenderUsername: String? = null,
    val replyToIsCurrentSender: Boolean? = null,
    val clientId: String? = null,
    val createdAt: String,
    val readCount: Int? = null,
    val readByMe: Boolean? = null,
)
