/*
 * Renders the main chat list entry at a given index as a ChatRow followed by a faint divider. The
 * list data, selection state and row callbacks are held as constructor fields, so a lazy list can
 * call it per index. Edit mode changes what a tap on a row does.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.whisper.WhisperRoomSummary

internal class ChatListItemContent(
    private val items: List<MainChatListItem>,
    private val currentUserId: Int,
    private val isEditMode: Boolean,
    private val selectedChatIds: Set<Int>,
    private val onToggleSelection: (Int) -> Unit,
    private val onOpenChat: (GroupDto) -> Unit,
    private val onOpenAnonRoom: (WhisperRoomSummary) -> Unit,
    private val onCreateWhisperRemote: (GroupDto) -> Unit,
    private val onTogglePinned: (GroupDto) -> Unit,
    private val onToggleMuted: (GroupDto) -> Unit,
    private val onRequestRemoveChat: (GroupDto) -> Unit,
    private val onToggleWhisperPinned: (WhisperRoomSummary) -> Unit,
    private val onRemoveWhisperRoom: (WhisperRoomSummary) -> Unit,
    private val onBeginSelection: (Int) -> Unit,
    private val pageItems: List<MainChatListItem>,
) {
    /**
     * Index must be a valid position in items, or the lookup below throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope, 
        index: Int,
    ) {
        val mainItem = items[index]
        // Only group chats can be marked selected, matched by chat id in selectedChatIds, while
        // whisper rooms always show unselected; in edit mode tapping a group toggles its id,
        // tapping a whisper room does nothing, and beginning a selection is ignored, otherwise
        // taps open the chat or room and begin selection with the chat id.
        ChatRow(
            item = mainItem,
            currentUserId = currentUserId,
            isEditMode = isEditMode,
            isSelected = when (mainItem) {
                is MainChatListItem.GroupItem -> selectedChatIds.contains(mainItem.chat.id)
                is MainChatListItem.WhisperItem -> false
            },
            onOpen = { chat ->
                if (isEditMode) onToggleSelection(chat.id) else onOpenChat(chat)
            },
            onOpenWhisper = { room ->
                if (!isEditMode) onOpenAnonRoom(room)
            },
            onCreateWhisperFromChat = onCreateWhisperRemote,
            onTogglePinned = onTogglePinned,
            onToggleMuted = onToggleMuted,
            onRequestRemoveChat = onRequestRemoveChat,
            onToggleWhisperRoomPinned = onToggleWhisperPinned,
            onRemoveWhisperRoom = onRemoveWhisperRoom,
            onBeginSelection = { chat ->
                if (!isEditMode) onBeginSelection(chat.id)
            },
        )
        // Separator between rows, omitted after the last one
        if (index != pageItems.lastIndex) {
            // Inset 88dp from the start and 10dp from the end, drawn in the theme outline colour
            // at 10% opacity.
            HorizontalDivider(
                modifier = Modifier.padding(start = 88.dp, end = 10.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f),
            )
        }
    }
}
