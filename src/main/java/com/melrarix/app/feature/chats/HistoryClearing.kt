/*
 * Deletes all cached messages stored under this conversation's groupId.
 */
package com.melrarix.app.feature.chats

internal suspend fun ChatConversationViewModel.clearStoredMessages() {
    chatCacheStore.clearMessages(groupId)
}
