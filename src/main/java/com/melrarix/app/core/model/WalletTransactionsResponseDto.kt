/*
 * Wraps wallet history entries; items defaults to an empty list and is never null.
 */
package com.melrarix.app.core.model

data class WalletTransactionsResponseDto(
    val items: List<WalletTransactionItemDto> = emptyList(),
)
