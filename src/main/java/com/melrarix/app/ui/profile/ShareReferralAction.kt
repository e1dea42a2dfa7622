/*
 * Adapts referral sharing into a no-argument callback. Its values, including the invitee reward
 * amount, are captured once at construction and passed unchanged on each call.
 */
package com.melrarix.app.ui.profile

import android.content.Context

internal class ShareReferralAction(
    private val canUseReferralActions: Boolean,
    private val referralCode: String,
    private val inviteeReward: Int,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        inviteFriendsSettingsShareReferral(
            canUseReferralActions = canUseReferralActions,
            referralCode = referralCode,
            inviteeReward = inviteeReward,
            context = context,
        )
    }
}
