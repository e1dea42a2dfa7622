/*
 * Persists the chats of a supplied UI state snapshot through the chat cache store.
 */
package com.melrarix.app.feature.chats

internal class InvalidationSummarySaver(
    private val viewModel: ChatsViewModel,
    private val updatedState: ChatsUiState,
) {
    suspend operator fun invoke() {
        viewModel.chatCacheStore.writeChatSummaries(updatedState.chats)
    }
    }
