/*
 * Wraps a list of AnonChatMessageDto that is empty, not null, when omitted at construction.
 */
package com.melrarix.app.core.model

data class AnonMessagesResponse(
    val messages: List<AnonChatMessageDto> = emptyList(),
)
