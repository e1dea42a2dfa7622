/*
 * Wallet summary whose two balances default to zero and token to null.
 */
package com.melrarix.app.core.model

data class WalletSummaryDto(
    val balance: Int = 0,
    val restrictedBonusBalance: Int = 0,
    val appAccountToken: String? = null,
)
