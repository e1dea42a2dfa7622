package com.melrarix.app.ui.profile

import android.content.Context
import coil.annotation.ExperimentalCoilApi
import coil.imageLoader
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.media.MediaCacheStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clears the cache categories of AndroidStorageUsageStats.cacheCategories by id, through the stores
 * that own them; "other_cache" is whatever else sits in the cache directory.
 */
@OptIn(ExperimentalCoilApi::class)
internal suspend fun clearStorageUsageCacheCategories(context: Context, ids: Set<String>) {
    if ("media_stream" in ids) MediaCacheStore.from(context).clearAll()
    if ("downloads" in ids) AppContainer.from(context).chatAttachmentDownloadStore.clearAll()
    val imageCache = context.imageLoader.diskCache
    if ("images" in ids) {
        context.imageLoader.memoryCache?.clear()
        imageCache?.clear()
    }
    if ("other_cache" in ids) withContext(Dispatchers.IO) {
        val kept = setOfNotNull(StorageCacheDirs.MEDIA, StorageCacheDirs.DOWNLOADS, imageCache?.directory?.toFile()?.name)
        context.cacheDir.listFiles()?.filter { it.name !in kept }?.forEach(File::deleteRecursively)
    }
}
