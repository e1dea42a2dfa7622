/*
 * Holds one anon-room message: content, payload and storageKey may be null and default to null,
 * while the other five fields are required.
 */
package com.melrarix.app.core.model

import com.melrarix.app.core.whisper.AnonPayloadDto

data class AnonChatMessageDto(
    val id: Int,
    val roomId: String,
    val senderTag: String,
    val kind: String,
    val content: String? = null,
    val payload: AnonPayloadDto? = null,
    val storageKey: String? = null,
    val createdAt: String,
)
