/*
 * Saves the chat summaries from a state snapshot produced after a message deletion.
 */
package com.melrarix.app.feature.chats

internal class MessageDeletedSummarySaver(
    private val viewModel: ChatsViewModel,
    private val updatedState: ChatsUiState,
) {
    suspend operator fun invoke() {
        viewModel.chatCacheStore.writeChatSummaries(updatedState.chats)
    }
    }
