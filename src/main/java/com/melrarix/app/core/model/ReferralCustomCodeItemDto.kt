/*
 * Describes one custom referral code: its id, active flag, price and optional creation time.
 */
package com.melrarix.app.core.model

data class ReferralCustomCodeItemDto(

    val id: Int,

    val code: String,

    val isActive: Boolean,

    val price: Int,

    val createdAt: String? = null,
)
