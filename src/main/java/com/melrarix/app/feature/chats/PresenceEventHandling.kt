/*
 * Updates the peer's presence from socket events for the current peer only.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.UserPresenceDto
import com.melrarix.app.core.network.SocketPresenceEvent
import kotlinx.coroutines.flow.update

internal fun ChatConversationViewModel.handlePresenceEvent(event: SocketPresenceEvent) {
    // Without a peer, for example in a group chat, events are ignored.
    val peerId = peerId ?: return
    if (event.userId != peerId) return
    _uiState.update { state ->
        state.copy(
            peerPresence = UserPresenceDto(
                userId = event.userId,
                isOnline = event.isOnline,
                lastSeenAt = event.lastSeenAt,
                canShowStatus = state.peerPresence?.canShowStatus,
            ),
        )
    }
}
