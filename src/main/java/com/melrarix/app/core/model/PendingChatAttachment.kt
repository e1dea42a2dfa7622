/*
 * Describes a chat attachment not yet sent, pointed to by a Uri; size, dimensions and duration may
 * be null.
 */
package com.melrarix.app.core.model

import android.net.Uri

data class PendingChatAttachment(
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val type: String,
    val fileSize: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationSec: Int? = null,
    val deleteAfterUpload: Boolean = false
)
