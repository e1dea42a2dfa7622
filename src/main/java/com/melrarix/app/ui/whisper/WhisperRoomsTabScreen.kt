/*
 * Renders the Whisper tab as one lazy list. The list holds the notice item, then either an
 * empty-state block leading to the profile or one clickable row per room from the store's flow.
 * Each row's title comes from whisperRoomTitle, which tries a non-blank alias, then a non-blank
 * peer name, then a text chosen by whether the bootstrap mode is "remote". For example, a room
 * with a blank alias, no peer name and mode "remote" gets fallbackRemoteTitle. Under the title,
 * the row shows the last message or, when there is none, the delivery-mode text. Each new room
 * list from the flow recomposes the screen.
 */
package com.melrarix.app.ui.whisper

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.whisper.WhisperRoomStore
import com.melrarix.app.core.whisper.WhisperRoomSummary

/**
 * The Whisper tab: the notice card, then the rooms from the room store (pinned first, then
 * newest), each with its preview, time and unread count. Rooms are made elsewhere (FindMe token,
 * remote bootstrap from a chat), so an empty list points to the profile.
 */
@Composable
fun WhisperRoomsTabScreen(
    roomStore: WhisperRoomStore,
    onOpenRoom: (WhisperRoomSummary) -> Unit,
    onOpenProfile: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState is called with no initial value, so roomsFlow is a StateFlow. The first frame
    // therefore already shows the rooms the store holds.
    val rooms by roomStore.roomsFlow.collectAsState()
    LazyColumn(modifier = modifier.fillMaxSize().testTag("whisper_rooms")) {
        // The notice item comes first in every state, including an empty room list.
        item(content = whisperInDevelopmentItem)
        // The empty block is added only when there are no rooms. The items call below then adds no
        // rows, so the block and the room rows never show together.
        if (rooms.isEmpty()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(WhisperRoomsL10n.emptyTitle(), style = MaterialTheme.typography.titleMedium)
                    Text(WhisperRoomsL10n.emptySteps(), style = MaterialTheme.typography.bodyMedium)
                    Text(WhisperRoomsL10n.emptyResult(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // This button is the only action in the empty state; it calls onOpenProfile.
                    Button(onClick = onOpenProfile, modifier = Modifier.fillMaxWidth().testTag("whisper_open_profile")) {
                        emptyOpenProfileButtonContent()
                    }
                }
            }
        }
        // Items are keyed by room id, so a room keeps its item state when the store reorders the
        // list. Ids must be unique, because LazyColumn rejects duplicate keys.
        items(rooms, key = { it.id }) { room ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenRoom(room) }
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .testTag("whisper_room_${room.id}"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // weight(1f) gives the title and preview whatever width the time column leaves.
                // Long text is then cut with an ellipsis instead of pushing the time off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(whisperRoomTitle(room), fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // A null lastMessageContent falls back to the room's delivery mode, so the
                    // second line is never empty for that reason.
                    Text(
                        text = room.lastMessageContent ?: WhisperRoomsL10n.deliveryMode(room.deliveryMode),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(WhisperRoomsL10n.formatUpdatedAt(room.updatedAt), style = MaterialTheme.typography.labelSmall)
                    // The badge shows only for a count above zero; zero or a negative count draws
                    // nothing.
                    if (room.unreadCount > 0) {
                        // The tag carries the room id, for example whisper_room_unread_7 for room
                        // 7, so a test can check one room's badge.
                        Badge(modifier = Modifier.testTag("whisper_room_unread_${room.id}")) { Text(room.unreadCount.toString()) }
                    }
                }
            }
        }
    }
}

/** The alias the user gave, else the revealed name, else the fallback for how the room was made. */
internal fun whisperRoomTitle(room: WhisperRoomSummary): String =
    room.alias?.takeIf { it.isNotBlank() }
        ?: room.peerName?.takeIf { it.isNotBlank() }
        ?: if (room.whisperBootstrapMode == "remote") WhisperRoomsL10n.fallbackRemoteTitle() else WhisperRoomsL10n.fallbackAnonTitle()
