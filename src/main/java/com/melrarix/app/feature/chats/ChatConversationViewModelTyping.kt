/*
 * Tracks which other users are typing here: a start event adds the user id, any other event
 * removes it.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.network.SocketTypingEvent
import kotlinx.coroutines.flow.update

internal fun ChatConversationViewModel.onTypingChanged(event: SocketTypingEvent) {
    if (groupId <= 0 || event.groupId != groupId || event.userId == currentUserId) return
    _uiState.update { state ->
        val next = state.typingUserIds.toMutableSet()
        if (event.isStart) next += event.userId else next -= event.userId
        state.copy(typingUserIds = next)
    }
}
