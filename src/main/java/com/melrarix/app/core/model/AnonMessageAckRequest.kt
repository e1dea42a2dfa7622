/*
 * Wraps a single integer id, the same type as AnonChatMessageDto.id.
 */
package com.melrarix.app.core.model

data class AnonMessageAckRequest(
    val id: Int,
)
