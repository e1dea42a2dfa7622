/*
 * Holds a balance and a gift id, each defaulting to zero.
 */
package com.melrarix.app.core.model

data class ChannelGiftSendResponseDto(
    val balance: Int = 0,
    val giftId: Int = 0,
)
