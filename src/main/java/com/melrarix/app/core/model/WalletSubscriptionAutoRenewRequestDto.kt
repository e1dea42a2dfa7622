/*
 * Request body wrapping one autoRenew flag, its only field.
 */
package com.melrarix.app.core.model

data class WalletSubscriptionAutoRenewRequestDto(
    val autoRenew: Boolean,
)
