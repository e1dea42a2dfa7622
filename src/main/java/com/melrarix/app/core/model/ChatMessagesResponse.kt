/*
 * A batch of messages, empty by default, with an optional total and flags for more before or after
 * it.
 */
package com.melrarix.app.core.model

data class ChatMessagesResponse(
    val messages: List<ChatMessageDto> = emptyList(),
    val total: Int? = null,
    val hasMoreBefore: Boolean? = null,
    val hasMoreAfter: Boolean? = null
)
