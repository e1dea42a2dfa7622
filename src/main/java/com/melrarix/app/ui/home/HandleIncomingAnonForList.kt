package com.melrarix.app.ui.home

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.whisper.WhisperBufferedMessage
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.isUserVisible

/**
 * A message that reached a room not open on screen: it becomes the room's preview, and a peer's
 * message counts as unread. System messages (consent, read receipts) change neither.
 */
internal fun handleIncomingAnonForList(
    container: AppContainer,
    summary: WhisperRoomSummary,
    msg: WhisperBufferedMessage,
    openedAnonRoomId: String?,
) {
    if (!msg.isUserVisible()) return
    val fromPeer = msg.senderTag != summary.mySenderTag
    container.whisperRoomStore.updateRoom(summary.id) { room ->
        room.copy(
            lastMessageContent = msg.content ?: room.lastMessageContent,
            unreadCount = if (fromPeer && room.id != openedAnonRoomId) room.unreadCount + 1 else room.unreadCount,
        )
    }
}
