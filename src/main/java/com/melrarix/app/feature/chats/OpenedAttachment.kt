package com.melrarix.app.feature.chats

/**
 * An attachment tapped in the message list: the screen opens it in the media viewer or as a file.
 */
internal data class OpenedAttachment(
    val messageId: Int,
    val attachmentId: Long,
    val downloadId: String?,
    val label: String,
)
