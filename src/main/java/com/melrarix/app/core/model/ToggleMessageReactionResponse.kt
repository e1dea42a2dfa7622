/*
 * Result of toggling a message reaction: the two flags may be null, but the message data is
 * required.
 */
package com.melrarix.app.core.model

data class ToggleMessageReactionResponse(
  val ok: Boolean? = null,
  val toggledOff: Boolean? = null,
  val data: ChatMessageDto
)
