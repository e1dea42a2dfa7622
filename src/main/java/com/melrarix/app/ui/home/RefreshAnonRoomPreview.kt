package com.melrarix.app.ui.home

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.whisper.WhisperRoomSummary

/**
 * Fallback when a live message could not be resolved: the room's newest message is fetched from
 * the server and handled as if it had just arrived. The open room keeps its own preview.
 */
internal suspend fun refreshAnonRoomPreview(
    container: AppContainer,
    room: WhisperRoomSummary,
    openedAnonRoomId: String?,
) {
    if (room.id == openedAnonRoomId) return
    val latest = runCatching {
        container.whisperBufferedTransport.fetchMessages(room, limit = 1)
    }.getOrNull()?.lastOrNull() ?: return
    handleIncomingAnonForList(container, room, latest, openedAnonRoomId)
}
