/*
 * Describes one chat message. Optional ids place it in a group, a chat or a channel post. It also
 * carries its sender, the message it replies to, attachments and reactions.
 */
package com.melrarix.app.core.model

/**
 * Only id, content, createdAt and sender lack defaults, so the other fields may be left out when
 * building one.
 */
data class ChatMessageDto(
    val id: Int,
    val clientMessageId: String? = null,
    val groupId: Int? = null,
    val chatId: Int? = null,
    val channelPostId: Int? = null,
    // On a comment: the channel post it answers.
    val parentChannelPostId: Int? = null,
    val commentsCount: Int? = null,
    val content: String,
    val createdAt: String,
    val updatedAt: String? = null,
    val readCount: Int? = null,
    val readByMe: Boolean? = null,
    val isRead: Boolean? = null,
    val kind: String? = null,
    val sender: ChatMessageSenderDto,
    val replyTo: ChatMessageReferenceDto? = null,
    val attachments: List<MessageAttachmentDto>? = null,
    val reactions: List<MessageReactionDto>? = null
)
