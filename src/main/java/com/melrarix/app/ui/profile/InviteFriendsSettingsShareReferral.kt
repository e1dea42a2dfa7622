package com.melrarix.app.ui.profile

import android.content.Context
import android.content.Intent

/** Opens the system share sheet with an invitation naming the code and the invitee's bonus. */
internal fun inviteFriendsSettingsShareReferral(
    canUseReferralActions: Boolean,
    referralCode: String,
    inviteeReward: Int,
    context: Context,
) {
    if (!canUseReferralActions) return
    val text = t(
        "Присоединяйся к Melrarix с моим кодом $referralCode и получи $inviteeReward сердечек.",
        "Join Melrarix with my code $referralCode and get $inviteeReward hearts.",
    )
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
