/*
 * Returns a callback that calls subscriptionSettingsOpenPrivacy with the captured context.
 */
package com.melrarix.app.ui.profile

import android.content.Context

internal fun subscriptionPrivacyAction(context: Context): () -> Unit = {
    subscriptionSettingsOpenPrivacy(context)
}
