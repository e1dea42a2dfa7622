/*
 * Wraps the product list, which defaults to empty, so a missing list still yields a usable value.
 */
package com.melrarix.app.core.model

data class WalletIapProductsResponseDto(
    val items: List<WalletIapProductDto> = emptyList()
)
