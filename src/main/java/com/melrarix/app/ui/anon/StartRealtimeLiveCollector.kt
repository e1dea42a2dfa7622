/*
 * Reacts to a boolean liveness stream for one room. On true it joins the room over the socket,
 * stamps live activity, then starts presence pings, the heartbeat and hello handshakes. On false
 * it only marks the peer offline.
 */
package com.melrarix.app.ui.anon

import com.melrarix.app.core.whisper.WhisperRoomSummary
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class StartRealtimeLiveCollector(
    private val model: AnonConversationViewModel,
    private val preparedRoom: WhisperRoomSummary,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            model.anonSocket.join(preparedRoom.id, preparedRoom.authToken)
            // The join counts as the latest live transport activity.
            model.lastLiveTransportActivityAtMs = System.currentTimeMillis()
            model.sendPresencePing(preparedRoom)
            model.startPresenceHeartbeat(preparedRoom)
            model.sendHelloIfNeeded(preparedRoom, true)
            model.schedulePassiveHelloRetryIfNeeded(preparedRoom)
        } else {
            model._uiState.update { it.copy(peerOnline = false) }
        }
    }
}
