/*
 * Adds a realtime comment to this post's list if it is new. A new comment raises the comment count
 * by one and then runs syncReadIfNeeded.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto
import kotlinx.coroutines.flow.update

internal suspend fun ChannelCommentsViewModel.observeRealtimeMessageAdded(message: ChatMessageDto) {
            if (message.groupId == commentGroupId && message.channelPostId == postId) {
                var inserted = false
                // A message that matches on id, or on a non-blank clientMessageId, counts as
                // already present, so an echo of a local send is not added twice.
                _uiState.update { state ->
                    if (state.messages.any { it.id == message.id || (!message.clientMessageId.isNullOrBlank() && it.clientMessageId == message.clientMessageId) }) {
                        return@update state
                    }
                    inserted = true
                    // Re-sorting keeps the list in ascending id order however late the event
                    // arrives.
                    state.copy(messages = (state.messages + message).sortedBy { it.id })
                }
                if (inserted) {
                    setCommentCount(_commentCount.value + 1)
                    syncReadIfNeeded()
                }
            }
        }
