/*
 * Acts as a Boolean callback that hands each received value to the store's roaming auto-download
 * update.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.settings.AppSettingsStore

internal class AutoDownloadInRoamingHandler(
    private val store: AppSettingsStore,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        store.updateAutoDownloadInRoaming(value)
    }
}
