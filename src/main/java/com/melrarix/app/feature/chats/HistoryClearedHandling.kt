/*
 * Reacts to a socket history-cleared event for the open group by emptying the in-memory
 * conversation state and then the cached messages.
 */
package com.melrarix.app.feature.chats

import androidx.lifecycle.viewModelScope
import com.melrarix.app.core.network.SocketHistoryClearedEvent
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun ChatConversationViewModel.handleHistoryCleared(event: SocketHistoryClearedEvent) {
    if (groupId <= 0 || event.groupId != groupId) return
    // The UI state is cleared at once, dropping reply and edit targets that would point at removed
    // messages.
    _uiState.update { current ->
        current.copy(
            messages = emptyList(),
            replyToMessage = null,
            editingMessage = null,
            shouldReloadPeerPresence = false,
            relationshipsPeerInfo = emptySet(),
        )
    }
    // Clearing the cache runs afterwards in a coroutine, so it does not block this handler.
    viewModelScope.launch { clearStoredMessages() }
}
