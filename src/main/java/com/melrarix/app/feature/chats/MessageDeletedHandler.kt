/*
 * When a deleted message is still a chat's last message, replaces that preview's content with a
 * placeholder text, re-sorts the chat list and saves the result in a launched coroutine.
 */
package com.melrarix.app.feature.chats

import androidx.lifecycle.viewModelScope
import com.melrarix.app.core.network.SocketMessageDeletedEvent
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class MessageDeletedHandler(private val viewModel: ChatsViewModel) {
    suspend operator fun invoke(event: SocketMessageDeletedEvent) {
        var updatedState: ChatsUiState? = null
        viewModel._uiState.update { state ->
            val nextState = state.copy(
                chats = viewModel.sortChats(
                    state.chats.map { chat ->
                        if (chat.id != event.groupId) return@map chat
                        // Only the preview is touched: chats with no last message, or whose last
                        // message has a different id, pass through unchanged.
                        val lastMessage = chat.lastMessage ?: return@map chat
                        if (lastMessage.id != event.messageId) return@map chat
                        chat.copy(lastMessage = lastMessage.copy(content = "Message deleted"))
                    },
                ),
            )
            // Taken from the last run of update's lambda, which is the committed state, so the
            // saver writes what the UI shows.
            updatedState = nextState
            nextState
        }

        val resolvedState = updatedState ?: return
        viewModel.viewModelScope.launch {
            MessageDeletedSummarySaver(viewModel, resolvedState)()
        }
    }
    }
