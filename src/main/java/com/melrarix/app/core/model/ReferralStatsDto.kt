/*
 * Groups the invited, rewarded and pending referral counts with a total heart count.
 */
package com.melrarix.app.core.model

data class ReferralStatsDto(
    val invited: Int,
    val rewarded: Int,
    val pending: Int,
    val totalHearts: Int,
)
