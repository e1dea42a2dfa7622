/*
 * Returns a callback that calls subscriptionSettingsOpenAppleEula with the captured context.
 */
package com.melrarix.app.ui.profile

import android.content.Context

internal fun subscriptionAppleEulaAction(context: Context): () -> Unit = {
    subscriptionSettingsOpenAppleEula(context)
}
