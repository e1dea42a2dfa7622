/*
 * Optional display details of a sender, each of which may be absent.
 */
package com.melrarix.app.core.model

data class ChatMessageSenderProfileDto(
    val name: String? = null,
    val username: String? = null,
    val avatar: String? = null
)
