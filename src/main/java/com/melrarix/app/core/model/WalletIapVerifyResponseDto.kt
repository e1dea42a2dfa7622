/*
 * Holds an in-app purchase verification result; alreadyProcessed defaults to false when omitted.
 */
package com.melrarix.app.core.model

data class WalletIapVerifyResponseDto(
    val balance: Int,
    val creditedAmount: Int,
    val transactionId: String,
    val alreadyProcessed: Boolean = false,
)
