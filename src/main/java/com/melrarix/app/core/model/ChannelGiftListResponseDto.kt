/*
 * Carries a list of gift items, a total that defaults to zero and a nullable count.
 */
package com.melrarix.app.core.model

data class ChannelGiftListResponseDto(
    val total: Int = 0,
    val count: Int? = null,
    val items: List<ChannelGiftItemDto> = emptyList(),
)
