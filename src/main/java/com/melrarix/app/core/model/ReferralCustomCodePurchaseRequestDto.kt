/*
 * Request body with one code string, sent to buy a custom referral code.
 */
package com.melrarix.app.core.model

data class ReferralCustomCodePurchaseRequestDto(
    val code: String,
)
