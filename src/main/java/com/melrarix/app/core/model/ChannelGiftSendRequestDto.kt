/*
 * Carries the gift amount; the anonymous flag stays false unless set.
 */
package com.melrarix.app.core.model

data class ChannelGiftSendRequestDto(
    val amount: Int,
    val isAnonymous: Boolean = false,
)
