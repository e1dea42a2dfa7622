/*
 * Result of a transfer: balance defaults to 0, both amounts to null.
 */
package com.melrarix.app.core.model

data class WalletTransferResponseDto(
    val balance: Int = 0,
    val transferredAmount: Int? = null,
    val requestedAmount: Int? = null,
)
