/*
 * Overwrites this group's cache with the messages currently shown.
 */
package com.melrarix.app.feature.chats

internal suspend fun ChatConversationViewModel.replaceStoredMessages() {
    chatCacheStore.replaceMessages(groupId, _uiState.value.messages)
}
