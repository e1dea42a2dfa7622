/*
 * Opens a downloaded attachment's local file in another app, using a FileProvider content URI
 * inside a chooser. It returns false when the file is gone or no activity can take the intent.
 */
package com.melrarix.app.feature.chats

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.melrarix.app.core.model.MessageAttachmentDto
import java.io.File

/**
 * Hands a downloaded attachment to an app that can show it; returns false when none can.
 */
internal fun openDownloadedAttachment(context: Context, attachment: MessageAttachmentDto, localUri: String): Boolean {
    // Only a path that exists on disk proceeds. A missing path or file returns false before any
    // intent is built.
    val file = Uri.parse(localUri).path?.let(::File)?.takeIf(File::exists) ?: return false
    // The authority is the package name plus ".fileprovider" and has to match the provider the app
    // declares, or getUriForFile fails.
    val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val view = Intent(Intent.ACTION_VIEW)
        .setDataAndType(contentUri, attachment.mimeType ?: "application/octet-stream")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return try {
        // NEW_TASK lets this start from a non-activity context. The read grant on the inner intent
        // lets the chosen app read the file.
        context.startActivity(Intent.createChooser(view, ChatScreenL10n.openFile()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
