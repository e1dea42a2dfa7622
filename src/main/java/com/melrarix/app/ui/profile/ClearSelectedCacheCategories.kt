/*
 * Clears the chosen cache categories while raising a busy flag, shows a localized notice if
 * clearing throws, then reloads storage stats and empties the selection whether or not clearing
 * failed.
 */
package com.melrarix.app.ui.profile

import android.content.Context

internal suspend fun clearSelectedCacheCategories(
    context: Context,
    isClearing: androidx.compose.runtime.MutableState<Boolean>,
    selectedCacheCategoryIds: androidx.compose.runtime.MutableState<Set<String>>,
    onShowNotice: (String) -> Unit,
    stats: androidx.compose.runtime.MutableState<AndroidStorageUsageStats>
) {
    isClearing.value = true
    runCatching {
        clearStorageUsageCacheCategories(context, selectedCacheCategoryIds.value)
    }.onFailure {
        onShowNotice(
            ProfileSettingsL10n.choose(
                "Не удалось очистить выбранные категории. Попробуй ещё раз.",
                "Could not clear the selected categories. Try again."
            )
        )
    }
    // This runs after success or failure, so the shown stats reflect whatever was actually
    // removed.
    stats.value = loadAndroidStorageUsageStats(context)
    selectedCacheCategoryIds.value = emptySet()
    isClearing.value = false
}
