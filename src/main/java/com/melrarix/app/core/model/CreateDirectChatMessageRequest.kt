/*
 * Message request where only content must be given; peerId, peerPublicId and peerUsername are
 * separate optional fields, each defaulting to null like the rest.
 */
package com.melrarix.app.core.model

data class CreateDirectChatMessageRequest(
    val peerId: Int? = null,
    val peerPublicId: String? = null,
    val peerUsername: String? = null,
    val entryKind: PaidPublicDmEntryKind? = null,
    val content: String,
    val replyToId: Int? = null,
    val attachments: List<SendMessageAttachmentDto>? = null,
    val clientMessageId: String? = null
)
