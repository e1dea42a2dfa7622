/*
 * Holds one referral summary: the user's own code and custom codes, the two reward amounts,
 * permission and status flags, details of any referral code already applied, stats and history.
 */
package com.melrarix.app.core.model

/**
 * Only code, inviteReward, inviteeReward and stats must be passed; history defaults to an empty
 * list and every other field defaults to null.
 */
data class ReferralSummaryDto(
    val code: String,
    val customCode: String? = null,
    val standardDisabled: Boolean? = null,
    val customCodePrice: Int? = null,
    val customCodes: List<ReferralCustomCodeItemDto>? = null,
    val inviteReward: Int,
    val inviteeReward: Int,
    val plusRequired: Boolean? = null,
    val plusActive: Boolean? = null,
    val referralCodeOperational: Boolean? = null,
    val canManageCustomCodes: Boolean? = null,
    val canApplyReferralCode: Boolean? = null,
    val appliedReferralCode: String? = null,
    val appliedReferralStatus: String? = null,
    val appliedReferralInviterId: Int? = null,
    val appliedReferralCreatedAt: String? = null,
    val appliedReferralRewardedAt: String? = null,
    val stats: ReferralStatsDto,
    val history: List<ReferralHistoryItemDto> = emptyList()
)
