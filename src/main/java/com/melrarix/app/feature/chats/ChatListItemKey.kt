/*
 * Produces a row key by handing the index and its item to the key function.
 */
package com.melrarix.app.feature.chats

internal class ChatListItemKey(
    private val key: (Int, MainChatListItem) -> Any,
    private val items: List<MainChatListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
