/*
 * Clears the whole storage cache under a busy flag, shows a localized notice if clearing throws,
 * and then reloads the storage stats.
 */
package com.melrarix.app.ui.profile

import android.content.Context

internal suspend fun clearStorageCacheCompletely(
    context: Context,
    isClearing: androidx.compose.runtime.MutableState<Boolean>,
    onShowNotice: (String) -> Unit,
    stats: androidx.compose.runtime.MutableState<AndroidStorageUsageStats>
) {
    isClearing.value = true
    runCatching {
        clearAndroidStorageCache(context)
    }.onFailure {
        onShowNotice(
            ProfileSettingsL10n.choose(
                "Не удалось очистить кэш полностью. Попробуй ещё раз.",
                "Could not clear the cache completely. Try again."
            )
        )
    }
    stats.value = loadAndroidStorageUsageStats(context)
    // The flag is reset only after the stats reload, so the busy state also covers the refresh.
    isClearing.value = false
}
