package com.melrarix.app.ui.profile

import android.content.Context
import coil.imageLoader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Measures the app's storage on disk: the cache directory plus chat downloads (kept in filesDir) make
 * up the cache, split into the media stream cache, downloads and Coil's image cache; the Room files
 * are the database; the total is the cache, files and databases directories together.
 */
internal suspend fun loadAndroidStorageUsageStats(context: Context): AndroidStorageUsageStats = withContext(Dispatchers.IO) {
    val downloads = File(context.filesDir, StorageCacheDirs.DOWNLOADS).sizeOnDisk()
    val cache = context.cacheDir.sizeOnDisk()
    val databaseDir = context.getDatabasePath(StorageCacheDirs.DATABASE).parentFile
    AndroidStorageUsageStats(
        totalBytes = cache + context.filesDir.sizeOnDisk() + (databaseDir?.sizeOnDisk() ?: 0L),
        cacheBytes = cache + downloads,
        mediaCacheBytes = File(context.cacheDir, StorageCacheDirs.MEDIA).sizeOnDisk(),
        attachmentDownloadsBytes = downloads + File(context.cacheDir, StorageCacheDirs.DOWNLOADS).sizeOnDisk(),
        imageCacheBytes = context.imageLoader.diskCache?.size ?: 0L,
        databaseBytes = databaseDir?.listFiles()?.filter { it.name.startsWith(StorageCacheDirs.DATABASE) }?.sumOf { it.length() } ?: 0L,
    )
}

private fun File.sizeOnDisk(): Long = walkBottomUp().sumOf { if (it.isFile) it.length() else 0L }
