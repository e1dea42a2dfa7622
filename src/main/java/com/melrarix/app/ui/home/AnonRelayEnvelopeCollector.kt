/*
 * Turns relay envelopes on the "anon-chat" channel into chat messages for the home list. Each
 * envelope is matched to a room, and its payload is decoded with that room's secret into an
 * AnonChatMessageDto. Messages that carry this device's own sender tag are dropped. The resolve,
 * refresh-on-failure and list-handling steps after that match AnonChatMessageCollector.
 */
package com.melrarix.app.ui.home

import androidx.compose.runtime.State
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.AnonChatMessageDto
import com.melrarix.app.core.network.AnonRelayEnvelope
import com.melrarix.app.core.whisper.AnonRelayCrypto
import com.melrarix.app.core.whisper.WhisperRoomSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AnonRelayEnvelopeCollector(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val latestWhisperRooms: State<List<WhisperRoomSummary>>,
    private val latestOpenedAnonRoomId: State<String?>,
) : FlowCollector<AnonRelayEnvelope> {
    override suspend fun emit(envelope: AnonRelayEnvelope) {
        // Both fields must match. For example, an envelope with channel "relay" and type "data" is
        // skipped here and handled by RelaySignalCollector.
        if (envelope.channel != "anon-chat" || envelope.type != "message") return
        val room = latestWhisperRooms.value.find { it.id == envelope.roomId } ?: return
        // The opened-room check runs before decoding, so payloads for the open room are never
        // decrypted here.
        if (room.id == latestOpenedAnonRoomId.value) return
        val payload = envelope.payload ?: return
        // A payload that fails to decode ends processing with no preview refresh, unlike a resolve
        // failure.
        val dto = AnonRelayCrypto.decode(
            roomSecret = room.secret,
            payload = payload,
            type = AnonChatMessageDto::class.java,
        ) ?: return
        // The own-message check uses the tag inside the decrypted payload. If the room has no tag
        // of its own, nothing is filtered out as the device's own message.
        if (room.mySenderTag != null && dto.senderTag == room.mySenderTag) return
        val msg = runCatching {
            container.whisperBufferedTransport.resolveIncomingMessage(room, dto)
        }.getOrNull()
        if (msg == null) {
            scope.launch {
                refreshAnonRoomPreview(container, room, latestOpenedAnonRoomId.value)
            }
            return
        }
        handleIncomingAnonForList(
            container = container,
            summary = room,
            msg = msg,
            openedAnonRoomId = latestOpenedAnonRoomId.value,
        )
    }
}
