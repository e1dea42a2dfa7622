/*
 * Request body that carries one code string for applying a referral.
 */
package com.melrarix.app.core.model

data class ReferralApplyCodeRequestDto(
    val code: String,
)
