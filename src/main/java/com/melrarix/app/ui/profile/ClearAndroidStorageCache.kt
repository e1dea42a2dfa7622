package com.melrarix.app.ui.profile

import android.content.Context

/** Clears every cache category of the storage screen. */
internal suspend fun clearAndroidStorageCache(context: Context) =
    clearStorageUsageCacheCategories(context, setOf("media_stream", "downloads", "images", "other_cache"))
