package com.melrarix.app.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens Apple's standard licence agreement (the subscription terms refer to it) in the browser. */
internal fun subscriptionSettingsOpenAppleEula(context: Context) {
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.apple.com/legal/internetservices/itunes/dev/stdeula/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
