/*
 * Describes one attach-hub media entry: id, content Uri, video flag and duration in milliseconds.
 */
package com.melrarix.app.feature.chats

import android.net.Uri

internal data class ChatAttachHubMediaItem(
    val id: Long,
    val uri: Uri,
    val isVideo: Boolean,
    val durationMs: Long,
)
