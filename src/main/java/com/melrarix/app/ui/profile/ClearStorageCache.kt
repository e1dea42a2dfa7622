/*
 * Clears the Android storage cache while an observable flag marks progress, shows a localized
 * notice if clearing throws, then reloads usage stats.
 */
package com.melrarix.app.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun clearCacheAndReloadStorageStats(
    context: Context,
    isClearing: MutableState<Boolean>,
    onShowNotice: (String) -> Unit,
    storageStats: MutableState<AndroidStorageUsageStats>,
) {
    isClearing.value = true
    // runCatching keeps a thrown error from escaping, so the stats reload and the flag reset still
    // run.
    val result = runCatching { clearAndroidStorageCache(context) }
    if (result.isFailure) {
        onShowNotice(
            ProfileSettingsL10n.choose(
                "Не удалось очистить кэш полностью. Попробуй ещё раз.",
                "Could not clear the cache completely. Try again.",
            )
        )
    }
    // Stats reload whether or not clearing failed.
    storageStats.value = loadAndroidStorageUsageStats(context)
    isClearing.value = false
}
