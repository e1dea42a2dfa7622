/*
 * Holds the viewer pages for one message and the index shown first.
 */
package com.melrarix.app.feature.chats

internal data class ChatMediaViewerState(
    val messageId: Int,
    val items: List<ChatMediaViewerItem>,
    val initialIndex: Int,
)
