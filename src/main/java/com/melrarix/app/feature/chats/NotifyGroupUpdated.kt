package com.melrarix.app.feature.chats

/**
 * Called once a group:updated patch is committed: the patched list is written to the chat cache,
 * so the next cache-first start shows it.
 */
internal suspend fun ChatsViewModel.notifyGroupUpdated(state: ChatsUiState) {
    chatCacheStore.writeChatSummaries(state.chats)
}
