/*
 * Response to a send: data holds the message as a required ChatMessageDto, and the optional text
 * message defaults to null.
 */
package com.melrarix.app.core.model

data class SendGroupMessageResponse(
    val message: String? = null,
    val data: ChatMessageDto
)
