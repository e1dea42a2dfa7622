package com.melrarix.app.feature.chats

/**
 * Preview width and height in whole pixels.
 */
data class ChatMediaPreviewSizePx(
    val width: Int,
    val height: Int
)
