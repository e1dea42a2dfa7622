package com.melrarix.app.feature.chats

/**
 * Source message id plus the first visible item index and scroll offset.
 */
internal data class ChatJumpBackTarget(
    val sourceMessageId: Int,
    val sourceFirstVisibleIndex: Int,
    val sourceFirstVisibleOffset: Int
)
