/*
 * Pairs an optional server message with a required ChatMessageDto payload.
 */
package com.melrarix.app.core.model

data class UpdateMessageResponse(
    val message: String? = null,
    val data: ChatMessageDto
)
