/*
 * Applies a read receipt to the listed messages in the UI state; an event with no group id counts
 * as this conversation's.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.network.SocketMessageReadEvent
import kotlinx.coroutines.flow.update

internal fun ChatConversationViewModel.onMessageRead(event: SocketMessageReadEvent) {
    if (groupId <= 0 || (event.groupId != null && event.groupId != groupId)) return
    _uiState.update { state ->
        state.copy(
            messages = state.messages.map { message ->
                if (message.id !in event.messageIds) return@map message
                when {
                    // Another user reading our own message bumps its count, null counting as 0, so
                    // null becomes 1 and 2 becomes 3; our own read only sets isRead.
                    message.sender.id == currentUserId && event.userId != currentUserId ->
                        message.copy(readCount = (message.readCount ?: 0) + 1)
                    event.userId == currentUserId ->
                        message.copy(isRead = true)
                    else -> message
                }
            },
        )
    }
}
