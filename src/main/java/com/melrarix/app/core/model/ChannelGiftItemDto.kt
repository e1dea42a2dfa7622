/*
 * Holds one channel gift and its sender, with zero, empty, false or default-sender values when
 * unset.
 */
package com.melrarix.app.core.model

data class ChannelGiftItemDto(
    val id: Int = 0,
    val amount: Int = 0,
    val createdAt: String = "",
    val isAnonymous: Boolean = false,
    val sender: ChannelGiftSenderDto = ChannelGiftSenderDto()
)
