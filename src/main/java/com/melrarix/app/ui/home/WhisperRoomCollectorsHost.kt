package com.melrarix.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.whisper.WhisperRoomSummary
import kotlinx.coroutines.launch

/**
 * Home's background work for whisper rooms: the anon socket joins every listed room (joins are
 * reference-counted, so an open conversation's own join is unaffected), and AnonChatMessageCollector
 * / AnonRelayEnvelopeCollector update previews and unread counts of the rooms not open on screen,
 * and RelaySignalCollector rings for a call invited in any of them.
 */
@Composable
internal fun WhisperRoomCollectorsHost(
    container: AppContainer,
    whisperRooms: State<List<WhisperRoomSummary>>,
    openedAnonRoomId: State<String?>,
) {
    val joinKeys = whisperRooms.value.map { it.id to it.authToken }
    DisposableEffect(joinKeys) {
        joinKeys.forEach { (roomId, authToken) -> container.anonSocket.join(roomId, authToken) }
        onDispose { joinKeys.forEach { (roomId, _) -> container.anonSocket.leave(roomId) } }
    }
    LaunchedEffect(container) {
        launch {
            container.anonSocket.messages.collect(AnonChatMessageCollector(this, container, whisperRooms, openedAnonRoomId))
        }
        launch {
            container.anonSocket.relayEvents.collect(AnonRelayEnvelopeCollector(this, container, whisperRooms, openedAnonRoomId))
        }
        // A call invite in any listed room rings through the call overlay.
        launch { container.anonSocket.relayEvents.collect(RelaySignalCollector(container, whisperRooms)) }
    }
}
