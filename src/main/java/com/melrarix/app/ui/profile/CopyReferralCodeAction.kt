/*
 * Packages the code-copy call as a () -> Unit so it can be passed straight to a click handler.
 * Every argument is fixed when the object is built, so a changed code needs a new instance.
 */
package com.melrarix.app.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CopyReferralCodeAction(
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
