/*
 * Drops a deleted comment from the list when the event's group matches commentGroupId. Any reply
 * or edit target pointing at that message is cleared as well, and the count goes down by one.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.network.SocketMessageDeletedEvent
import kotlinx.coroutines.flow.update

internal suspend fun ChannelCommentsViewModel.observeRealtimeMessageDeleted(event: SocketMessageDeletedEvent) {
            if (event.groupId != commentGroupId) return
            var removed = false
            _uiState.update { state ->
                val nextMessages = state.messages.filterNot { it.id == event.messageId }
                // If the size is unchanged, the id was not in the list, so state and count stay as
                // they are.
                if (nextMessages.size == state.messages.size) return@update state
                removed = true
                state.copy(
                    messages = nextMessages,
                    replyToMessage = state.replyToMessage?.takeUnless { it.id == event.messageId },
                    editingMessage = state.editingMessage?.takeUnless { it.id == event.messageId }
                )
            }
            if (removed) {
                // Clamped so the count never drops below zero, for example 0 - 1 becomes 0.
                setCommentCount((_commentCount.value - 1).coerceAtLeast(0))
            }
        }
