/*
 * A short copy of a message, holding only id, text and sender, as used by replyTo.
 */
package com.melrarix.app.core.model

data class ChatMessageReferenceDto(
    val id: Int,
    val content: String,
    val sender: ChatMessageSenderDto
)
