/*
 * Handles each incoming chat message for one room. It drops other rooms and echoes of its own
 * sender tag, and resolves the message through the transport. The result is folded into the stored
 * and on-screen messages and persisted, then read receipts and the room preview are updated.
 */
package com.melrarix.app.ui.anon

import com.melrarix.app.core.model.AnonChatMessageDto
import com.melrarix.app.core.whisper.WhisperBufferedMessage
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.isUserVisible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class StartRealtimeMessageCollector(
    private val preparedRoom: WhisperRoomSummary,
    private val model: AnonConversationViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<AnonChatMessageDto> {
    override suspend fun emit(value: AnonChatMessageDto) {
        if (value.roomId != preparedRoom.id) return
        // When the room has no sender tag, no echo filtering happens here.
        if (preparedRoom.mySenderTag != null && value.senderTag == preparedRoom.mySenderTag) return
        model.lastLiveTransportActivityAtMs = System.currentTimeMillis()
        // Any resolution failure becomes null instead of propagating into the flow.
        val resolved = runCatching {
            model.transport.resolveIncomingMessage(preparedRoom, value)
        }.getOrNull()
        if (resolved == null) {
            // Messages that could not be resolved are picked up by a deferred refresh instead.
            model.scheduleDeferredRefresh()
            return
        }
        // The resolved message is applied against the stored messages first, then merged with what
        // the UI currently shows.
        val appliedMessages = model.applySystemMessages(
            model.readStoredMessages(),
            listOf(resolved),
        )
        val mergedMessages = model.mergeMessages(
            model._uiState.value.messages,
            appliedMessages,
        )
        // The full merged list, hidden entries included, is persisted, while only user-visible
        // messages reach the UI state.
        model.messageStore.replace(model.roomId, mergedMessages, model.messageScope)
        val visibleMessages = mergedMessages.filter(WhisperBufferedMessage::isUserVisible)
        model._uiState.update { state ->
            state.copy(messages = visibleMessages)
        }
        model.markIncomingReadIfNeeded(visibleMessages)
        model.updateRoomPreview(resolved)
    }
}
