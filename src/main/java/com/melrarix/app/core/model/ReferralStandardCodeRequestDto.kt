/*
 * Wraps one flag saying whether the standard referral code should be disabled.
 */
package com.melrarix.app.core.model

data class ReferralStandardCodeRequestDto(

    val disabled: Boolean,
)
