/*
 * Every field has a default (flags false, numbers zero, claimedAt null), so the status can be
 * built with no arguments.
 */
package com.melrarix.app.core.model

data class WalletEarlyBonusStatusDto(
    val eligible: Boolean = false,
    val claimed: Boolean = false,
    val amount: Int = 0,
    val maxUserId: Int = 0,
    val claimedAt: String? = null
)
