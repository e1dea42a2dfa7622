/*
 * Wraps the referral-code copy routine as a zero-argument function object, so a click handler can
 * invoke it later. The eligibility flag, code, Context, notice callback and copied state are
 * captured at construction.
 */
package com.melrarix.app.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CopyCustomCodeAction(
    private val canUseReferralActions: Boolean,
    private val referralCode: String,
    private val context: Context,
    private val onShowNotice: (String) -> Unit,
    private val copied: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        inviteFriendsSettingsCopyCode(
            canUseReferralActions = canUseReferralActions,
            referralCode = referralCode,
            context = context,
            onShowNotice = onShowNotice,
            copied = copied,
        )
    }
}
