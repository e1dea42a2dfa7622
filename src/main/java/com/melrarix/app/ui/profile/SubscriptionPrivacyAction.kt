package com.melrarix.app.ui.profile

import android.content.Context

/**
 * The privacy screen opens only when the returned lambda is invoked.
 */
private fun subscriptionPrivacyAction(context: Context): () -> Unit = {
    subscriptionSettingsOpenPrivacy(context)
}
