/*
 * One viewer page: an attachment's media fields plus the message's sender label, timestamp and
 * ownership flag, which are repeated on every page.
 */
package com.melrarix.app.feature.chats

internal data class ChatMediaViewerItem(
    val attachmentId: Int,
    val remoteUrl: String,
    val localUri: String?,
    val displayUrl: String,
    val isVideo: Boolean,
    val width: Int?,
    val height: Int?,
    val durationSec: Int?,
    val fileName: String?,
    val thumbnailUrl: String?,
    val senderName: String,
    val createdAt: String,
    val isMine: Boolean,
)
