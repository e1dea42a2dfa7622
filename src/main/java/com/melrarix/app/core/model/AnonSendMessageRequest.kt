/*
 * Message send request: a sender tag and kind, with optional text content, payload or storage key.
 */
package com.melrarix.app.core.model

import com.melrarix.app.core.whisper.AnonPayloadDto

data class AnonSendMessageRequest(
    val senderTag: String,
    val kind: String,
    val content: String? = null,
    val payload: AnonPayloadDto? = null,
    val storageKey: String? = null,
)
