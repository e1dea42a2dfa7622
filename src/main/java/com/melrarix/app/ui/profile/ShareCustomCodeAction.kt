/*
 * Holds the code, invitee reward and Context and, when invoked as a () -> Unit, forwards them with
 * the eligibility flag to the shared referral-sharing routine.
 */
package com.melrarix.app.ui.profile

import android.content.Context

internal class ShareCustomCodeAction(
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
