/*
 * Adds a message pushed for this conversation to the UI state unless it is already there, then
 * persists the resulting list and runs the read sync.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto
import kotlinx.coroutines.flow.updateAndGet

internal fun ChatConversationViewModel.onMessageReceived(dto: ChatMessageDto) {
    if (groupId <= 0 || dto.groupId != groupId) return
    // updateAndGet applies the change atomically and returns the new state; a duplicate yields the
    // old state, which is still persisted and synced.
    val newState = _uiState.updateAndGet { state ->
        // Skip messages already present by server id or by client-generated id.
        val alreadyExists = state.messages.any { current ->
            current.id == dto.id ||
                (!dto.clientMessageId.isNullOrBlank() && current.clientMessageId == dto.clientMessageId)
        }
        if (alreadyExists) {
            state
        } else {
            state.copy(messages = sortMessages(state.messages + dto))
        }
    }
    persistMessages(newState.messages)
    syncReadIfNeeded()
}
