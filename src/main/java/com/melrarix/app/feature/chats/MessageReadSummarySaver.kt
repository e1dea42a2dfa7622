/*
 * Hands the chats of a read-receipt state snapshot to the chat cache store.
 */
package com.melrarix.app.feature.chats

internal class MessageReadSummarySaver(
    private val viewModel: ChatsViewModel,
    private val updatedState: ChatsUiState,
) {
    suspend operator fun invoke() {
        viewModel.chatCacheStore.writeChatSummaries(updatedState.chats)
    }
    }
