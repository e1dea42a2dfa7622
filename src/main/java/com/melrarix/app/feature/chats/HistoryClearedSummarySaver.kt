/*
 * Writes the chat list of a given UI state snapshot to the chat cache store.
 */
package com.melrarix.app.feature.chats

internal class HistoryClearedSummarySaver(
    private val viewModel: ChatsViewModel,
    private val updatedState: ChatsUiState,
) {
    suspend operator fun invoke() {
        viewModel.chatCacheStore.writeChatSummaries(updatedState.chats)
    }
    }
