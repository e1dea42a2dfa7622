/*
 * Maps each list index to content type "group" or "whisper" by item kind.
 */
package com.melrarix.app.feature.chats

internal class ChatListItemContentType(
    private val items: List<MainChatListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = when (items[index]) {
        is MainChatListItem.GroupItem -> "group"
        is MainChatListItem.WhisperItem -> "whisper"
    }
}
