/*
 * Request body with one code string, sent to check a custom referral code.
 */
package com.melrarix.app.core.model

data class ReferralCustomCodeCheckRequestDto(
    val code: String,
)
