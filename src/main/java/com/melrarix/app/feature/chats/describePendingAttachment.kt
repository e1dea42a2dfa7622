/*
 * Builds a PendingChatAttachment from a picked URI. Name and size come from the content provider
 * or the file system, the MIME type from the resolver or the file extension, and the attachment
 * type from the MIME prefix.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.melrarix.app.core.model.PendingChatAttachment

/** A picked file as the composer lists it: its name, MIME type, size and message attachment type. */
internal fun describePendingAttachment(context: Context, uri: Uri): PendingChatAttachment {
    val resolver = context.contentResolver
    var name: String? = null
    var size: Long? = null
    if (uri.scheme == "content") {
        runCatching {
            // Column indexes follow the projection order: 0 is the display name and 1 the size.
            // Query errors are swallowed, leaving both null.
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0)
                    size = if (cursor.isNull(1)) null else cursor.getLong(1)
                }
            }
        }
    } else if (uri.scheme == "file") {
        // For file URIs only the size is read from disk. The name then falls back below.
        size = uri.path?.let { java.io.File(it).length() }
    }
    // The name falls back from the provider name to the last path segment, then to the localized
    // generic label.
    val displayName = name ?: uri.lastPathSegment ?: ChatScreenL10n.attachment()
    // The extension is the text after the last dot, lowercased, so "Photo.JPG" gives "jpg". Any
    // type still unresolved ends as application/octet-stream.
    val mimeType = resolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(displayName.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
    // Only the image and video prefixes get their own type. Everything else, including audio, is
    // sent as FILE.
    val type = when {
        mimeType.startsWith("image/") -> "IMAGE"
        mimeType.startsWith("video/") -> "VIDEO"
        else -> "FILE"
    }
    return PendingChatAttachment(uri = uri, displayName = displayName, mimeType = mimeType, type = type, fileSize = size)
}
