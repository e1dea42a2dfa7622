/*
 * Wraps subscription items, defaulting to an empty list rather than null.
 */
package com.melrarix.app.core.model

data class WalletSubscriptionListResponseDto(
    val items: List<WalletSubscriptionItemDto> = emptyList(),
)
