/*
 * Applies a read receipt to the chat list: a read by the current user zeroes that chat's unread
 * count, while another user's read of the current user's latest message marks that preview as read
 * at least once; the list is then re-sorted and saved.
 */
package com.melrarix.app.feature.chats

import androidx.lifecycle.viewModelScope
import com.melrarix.app.core.network.SocketMessageReadEvent
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class MessageReadHandler(private val viewModel: ChatsViewModel) {
    suspend operator fun invoke(event: SocketMessageReadEvent) {
        // Events with no group id change nothing and schedule no save.
        val groupId = event.groupId ?: return
        var updatedState: ChatsUiState? = null
        viewModel._uiState.update { state ->
            val nextState = state.copy(
                chats = viewModel.sortChats(
                    state.chats.map { chat ->
                        if (chat.id != groupId) return@map chat
                        if (event.userId == viewModel.currentUser.id) {
                            return@map chat.copy(unread = 0)
                        }

                        val lastMessage = chat.lastMessage
                        // Skipped when there is no preview, it was sent by someone else, or it is
                        // not among the read ids.
                        if (lastMessage == null || lastMessage.senderId != viewModel.currentUser.id || !event.messageIds.contains(lastMessage.id)) {
                            return@map chat
                        }

                        chat.copy(
                            lastMessage = lastMessage.copy(
                                readCount = maxOf(lastMessage.readCount ?: 0, 1),
                            ),
                        )
                    },
                ),
            )
            updatedState = nextState
            nextState
        }

        val resolvedState = updatedState ?: return
        viewModel.viewModelScope.launch {
            MessageReadSummarySaver(viewModel, resolvedState)()
        }
    }
    }
