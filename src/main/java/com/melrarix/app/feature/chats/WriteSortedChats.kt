/*
 * Writes an already sorted chat list to the chat cache store.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

internal suspend fun ChatsViewModel.writeSortedChats(sorted: List<GroupDto>) {
    chatCacheStore.writeChatSummaries(sorted)
}
