/*
 * Pairs a balance and a credited amount, both defaulting to zero, with a required bonus status.
 */
package com.melrarix.app.core.model

data class WalletEarlyBonusClaimResponseDto(
    val balance: Int = 0,
    val creditedAmount: Int = 0,
    val status: WalletEarlyBonusStatusDto
)
