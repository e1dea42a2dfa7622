package com.melrarix.app.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the privacy policy in the browser. */
internal fun subscriptionSettingsOpenPrivacy(context: Context) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
