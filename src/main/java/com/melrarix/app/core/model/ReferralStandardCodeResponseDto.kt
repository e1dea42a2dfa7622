/*
 * Wraps one flag reporting whether the standard referral code is disabled.
 */
package com.melrarix.app.core.model

data class ReferralStandardCodeResponseDto(

    val standardDisabled: Boolean,
)
