/*
 * Describes one subscription entry: id, groupId and status are required, while all group and plan
 * details are nullable.
 */
package com.melrarix.app.core.model

/**
 * Timestamps stay raw strings with no parsing here; autoRenew and isLifetime default to false,
 * apart from the nullable planIsLifetime.
 */
data class WalletSubscriptionItemDto(
    val id: Int,
    val groupId: Int,
    val groupName: String? = null,
    val groupAvatar: String? = null,
    val groupType: String? = null,
    val planId: Int? = null,
    val planTitle: String? = null,
    val planPriceStars: Int? = null,
    val planPeriodDays: Int? = null,
    val planIsLifetime: Boolean? = null,
    val status: String,
    val autoRenew: Boolean = false,
    val isLifetime: Boolean = false,
    val currentPeriodEnd: String? = null,
    val trialEndsAt: String? = null,
    val graceUntil: String? = null,
    val nextChargeAt: String? = null,
    val canceledAt: String? = null,
    val createdAt: String? = null,
)
