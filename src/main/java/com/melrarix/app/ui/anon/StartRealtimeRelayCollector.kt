/*
 * Forwards relay envelopes for one room to the view model's handler, skipping other rooms and
 * stamping live transport activity before each handled envelope.
 */
package com.melrarix.app.ui.anon

import com.melrarix.app.core.network.AnonRelayEnvelope
import com.melrarix.app.core.whisper.WhisperRoomSummary
import kotlinx.coroutines.flow.FlowCollector

internal class StartRealtimeRelayCollector(
    private val preparedRoom: WhisperRoomSummary,
    private val model: AnonConversationViewModel,
) : FlowCollector<AnonRelayEnvelope> {
    override suspend fun emit(value: AnonRelayEnvelope) {
        // Envelopes for other rooms leave the activity time unchanged.
        if (value.roomId != preparedRoom.id) return
        model.lastLiveTransportActivityAtMs = System.currentTimeMillis()
        model.handleRelayEnvelope(preparedRoom, value)
    }
}
