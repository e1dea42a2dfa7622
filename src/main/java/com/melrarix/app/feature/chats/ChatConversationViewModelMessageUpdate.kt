/*
 * Swaps in an edited message wherever matchesMessageIdentity matches, including the message being
 * edited, then re-sorts and persists the list.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto
import kotlinx.coroutines.flow.updateAndGet

internal fun ChatConversationViewModel.onMessageUpdated(dto: ChatMessageDto) {
    if (groupId <= 0 || dto.groupId != groupId) return
    val newState = _uiState.updateAndGet { state ->
        val updatedMessages = state.messages.map { current ->
            if (matchesMessageIdentity(current, dto)) dto else current
        }
        state.copy(
            messages = sortMessages(updatedMessages),
            editingMessage = state.editingMessage?.let { current ->
                if (matchesMessageIdentity(current, dto)) dto else current
            },
        )
    }
    persistMessages(newState.messages)
}
