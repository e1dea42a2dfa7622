/*
 * Queries MediaStore for the newest images and videos on the IO dispatcher and publishes them as
 * quick access grid items, with a loading flag around the read. A failing or null query yields an
 * empty list rather than an error.
 */
package com.melrarix.app.feature.chats

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How many recent pictures and videos the quick access grid shows. */
private const val GALLERY_QUICK_ACCESS_LIMIT = 60

/**
 * Reads the newest pictures and videos from MediaStore once the gallery permission is granted;
 * marks quick access as granted and fills [galleryItems].
 */
internal suspend fun loadGalleryQuickAccess(
    galleryQuickAccessGranted: MutableState<Boolean>,
    isLoadingGallery: MutableState<Boolean>,
    context: Context,
    galleryItems: MutableState<List<ChatAttachHubMediaItem>>,
) {
    // Set before the query, so quick access counts as granted even when the read returns nothing.
    galleryQuickAccessGranted.value = true
    isLoadingGallery.value = true
    val items = withContext(Dispatchers.IO) {
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Video.VideoColumns.DURATION,
        )
        // Two placeholders, bound to the image and video media types, keep all other file kinds
        // out.
        val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
        val args = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
        )
        runCatching {
            // Newest first by DATE_ADDED, so stopping at the limit keeps the most recent items.
            context.contentResolver.query(collection, projection, selection, args, "${MediaStore.Files.FileColumns.DATE_ADDED} DESC")
                ?.use { cursor ->
                    buildList {
                        // Stops adding once 60 items are collected, even if the cursor holds more
                        // rows.
                        while (cursor.moveToNext() && size < GALLERY_QUICK_ACCESS_LIMIT) {
                            val id = cursor.getLong(0)
                            // Column 1 is MEDIA_TYPE. Each row's URI is rebuilt from its id
                            // against the images or video collection instead of the generic Files
                            // URI it was read from.
                            val isVideo = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                            val base = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            // Duration, column 2, is read only for videos; images get 0.
                            add(ChatAttachHubMediaItem(id, ContentUris.withAppendedId(base, id), isVideo, if (isVideo) cursor.getLong(2) else 0L))
                        }
                    }
                }
        }.getOrNull().orEmpty()
    }
    galleryItems.value = items
    isLoadingGallery.value = false
}
