/*
 * Clears the matching chat's unread count and last message when a history-cleared event arrives,
 * re-sorts the list, then saves the resulting summaries in a coroutine launched afterwards.
 */
package com.melrarix.app.feature.chats

import androidx.lifecycle.viewModelScope
import com.melrarix.app.core.network.SocketHistoryClearedEvent
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class HistoryClearedHandler(private val viewModel: ChatsViewModel) {
    suspend operator fun invoke(event: SocketHistoryClearedEvent) {
        var updatedState: ChatsUiState? = null
        viewModel._uiState.update { state ->
            val nextState = state.copy(
                chats = viewModel.sortChats(
                    state.chats.map { chat ->
                        if (chat.id != event.groupId) return@map chat
                        chat.copy(unread = 0, lastMessage = null)
                    },
                ),
            )
            // update can rerun this lambda when writes race; the last run's result is the one
            // committed, so it is the one saved.
            updatedState = nextState
            nextState
        }

        val resolvedState = updatedState ?: return
        viewModel.viewModelScope.launch {
            HistoryClearedSummarySaver(viewModel, resolvedState)()
        }
    }
    }
