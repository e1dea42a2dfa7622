/*
 * Swaps an edited comment into this post's list and into the editing slot. A message matches on id
 * or on a non-blank clientMessageId, and the comment count is left unchanged.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto
import kotlinx.coroutines.flow.update

internal suspend fun ChannelCommentsViewModel.observeRealtimeMessageEdited(message: ChatMessageDto) {
            if (message.groupId == commentGroupId && message.channelPostId == postId) {
                // Messages with no match stay as they are, but the list is still re-sorted by id.
                _uiState.update { state ->
                    state.copy(
                        messages = state.messages.map { if (it.id == message.id || (!message.clientMessageId.isNullOrBlank() && it.clientMessageId == message.clientMessageId)) message else it }.sortedBy { it.id },
                        editingMessage = state.editingMessage?.let { if (it.id == message.id || (!message.clientMessageId.isNullOrBlank() && it.clientMessageId == message.clientMessageId)) message else it }
                    )
                }
            }
        }
