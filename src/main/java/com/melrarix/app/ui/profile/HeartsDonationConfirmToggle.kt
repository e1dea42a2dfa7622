/*
 * Callable that saves a checkbox's checked state as the hearts feed donation-confirmation setting.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.settings.AppSettingsStore

internal class HeartsDonationConfirmToggle(
    private val settings: AppSettingsStore,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        settings.updateHeartsFeedConfirmDonation(checked)
    }
}
