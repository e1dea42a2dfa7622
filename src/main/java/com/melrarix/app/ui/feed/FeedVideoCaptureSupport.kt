/*
 * Creates a uniquely named .mp4 file in a feed-capture folder under the app cache and turns it
 * into a FileProvider content URI.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.util.UUID

fun createFeedVideoCaptureFile(context: Context): File {
    val directory = File(context.cacheDir, "feed-capture").apply { mkdirs() }
    return File(directory, "capture-${UUID.randomUUID()}.mp4")
}

fun createFeedVideoCaptureUri(context: Context): Uri {
    val file = createFeedVideoCaptureFile(context)
    // The authority must match a provider declared as packageName.fileprovider, or getUriForFile
    // throws.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
