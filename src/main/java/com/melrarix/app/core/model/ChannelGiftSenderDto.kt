/*
 * Describes a gift sender: the id defaults to zero, and the other fields are nullable.
 */
package com.melrarix.app.core.model

data class ChannelGiftSenderDto(
    val id: Int = 0,
    val name: String? = null,
    val username: String? = null,
    val avatar: String? = null,
)
