package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.settings.SafeKidSettingsStore

/**
 * Turns cloud sync on: a copy already in the cloud replaces the local settings (the flag marks that
 * the change came from the cloud, so it is not pushed back); without one, the local settings are
 * uploaded. A failed fetch propagates to the caller.
 */
internal suspend fun safeKidSettingsSyncFromCloudOrUpload(
    store: SafeKidSettingsStore,
    container: AppContainer,
    isApplyingCloudSettings: MutableState<Boolean>,
) {
    val cloud = container.api.fetchSafeKidSettings().settings
    if (cloud != null) {
        isApplyingCloudSettings.value = true
        store.apply(cloud)
        isApplyingCloudSettings.value = false
    } else {
        store.pushToCloud(container.api)
    }
    store.updateCloudSyncEnabled(true)
}
