/*
 * Overwrites the cached messages for this groupId with the current UI state's messages.
 */
package com.melrarix.app.feature.chats

internal suspend fun ChatConversationViewModel.replaceStoredMessages() {
    chatCacheStore.replaceMessages(groupId, _uiState.value.messages)
}
