package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.settings.SafeKidSettingsStore

/**
 * With enabled true, it pulls settings from the cloud or uploads them. With enabled false, it
 * clears the cloud copy. Each notice is shown only after the preceding call returns; an exception
 * skips it.
 */
internal suspend fun safeKidSettingsSync(
    enabled: Boolean,
    onShowNotice: (String) -> Unit,
    store: SafeKidSettingsStore,
    container: AppContainer,
    isApplyingCloudSettings: MutableState<Boolean>,
) {
    if (enabled) {
        safeKidSettingsSyncFromCloudOrUpload(
            store,
            container,
            isApplyingCloudSettings,
        )
        onShowNotice(t("SafeKid синхронизирован с облаком.", "SafeKid synced with cloud."))
    } else {
        store.clearCloud(container.api)
        onShowNotice(t("Облачная копия SafeKid удалена.", "SafeKid cloud copy removed."))
    }
}
