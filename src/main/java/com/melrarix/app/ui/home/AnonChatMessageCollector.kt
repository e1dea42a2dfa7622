/*
 * Routes each incoming anonymous chat message to the home list handling for its whisper room. The
 * room is found in the current room list, and messages for unknown rooms or the currently opened
 * room are dropped. If resolving the message fails, the collector launches a preview refresh for
 * the room instead. Otherwise it passes the message to handleIncomingAnonForList.
 */
package com.melrarix.app.ui.home

import androidx.compose.runtime.State
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.AnonChatMessageDto
import com.melrarix.app.core.whisper.WhisperRoomSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AnonChatMessageCollector(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val latestWhisperRooms: State<List<WhisperRoomSummary>>,
    private val latestOpenedAnonRoomId: State<String?>,
) : FlowCollector<AnonChatMessageDto> {
    override suspend fun emit(dto: AnonChatMessageDto) {
        // Both State values are read at each emit, so lookups use the current room list and opened
        // room rather than those at construction.
        val room = latestWhisperRooms.value.find { it.id == dto.roomId }
            ?: return
        if (room.id == latestOpenedAnonRoomId.value) return

        // runCatching turns any exception thrown by resolveIncomingMessage into null, which sends
        // the message down the preview-refresh path below.
        val msg = runCatching {
            container.whisperBufferedTransport.resolveIncomingMessage(room, dto)
        }.getOrNull()

        if (msg == null) {
            // emit does not wait for the refresh, and the opened room id is read only when the
            // launched coroutine runs.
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
