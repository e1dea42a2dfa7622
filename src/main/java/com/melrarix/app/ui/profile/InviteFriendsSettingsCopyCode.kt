/*
 * Copies the code to the system clipboard when referral actions are allowed, and reports the
 * outcome through a notice either way.
 */
package com.melrarix.app.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState

/** Puts the referral code on the clipboard, unless referral codes are paused for this account. */
internal fun inviteFriendsSettingsCopyCode(
    canUseReferralActions: Boolean,
    referralCode: String,
    context: Context,
    onShowNotice: (String) -> Unit,
    copied: MutableState<Boolean>,
) {
    // When paused, only a notice is shown; the clipboard and the copied flag stay untouched.
    if (!canUseReferralActions) {
        onShowNotice(t("Реферальные коды приостановлены.", "Referral codes are paused."))
        return
    }
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label is "referral" and the clip text is the code exactly as passed.
    clipboard.setPrimaryClip(ClipData.newPlainText("referral", referralCode))
    // Set only after the clip is in place, which lets the caller switch its button label.
    copied.value = true
    onShowNotice(t("Код скопирован.", "Code copied."))
}
