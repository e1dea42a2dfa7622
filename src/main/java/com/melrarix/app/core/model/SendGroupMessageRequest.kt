/*
 * Body for sending a group message: only content is required, and the reply id, attachments and
 * client message id default to null.
 */
package com.melrarix.app.core.model

data class SendGroupMessageRequest(
    val content: String,
    val replyToId: Int? = null,
    val attachments: List<SendMessageAttachmentDto>? = null,
    val clientMessageId: String? = null
)
