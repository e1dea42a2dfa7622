/*
 * Holds a custom code purchase result: the code, balance, price and the standard-code disabled
 * flag.
 */
package com.melrarix.app.core.model

data class ReferralCustomCodePurchaseResponseDto(

    val code: String,

    val balance: Int,

    val price: Int,

    val standardDisabled: Boolean,
)
