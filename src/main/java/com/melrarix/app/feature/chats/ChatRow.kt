/*
 * Draws one chat-list entry for either a group chat or a whisper room, and hands every action to a
 * callback, so the row itself holds only whether its menu is open. It first pulls a title,
 * subtitle, timestamp, unread count and test tag out of whichever item variant it was given, then
 * draws one shared layout from those values, adding pin and mute marks only for group chats. Taps
 * and long presses both go through combinedClickable: a long press sets the local menu flag, and
 * each menu entry clears that flag before it calls its callback, so the menu always closes on a
 * choice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.whisper.WhisperRoomSummary

/**
 * One row of the chat list: a tap opens, a long press opens the row's menu (pin, mute, whisper,
 * select, delete). Whisper rooms get their own smaller menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatRow(
    item: MainChatListItem,
    currentUserId: Int,
    isEditMode: Boolean,
    isSelected: Boolean,
    onOpen: (GroupDto) -> Unit,
    onOpenWhisper: (WhisperRoomSummary) -> Unit,
    onCreateWhisperFromChat: (GroupDto) -> Unit,
    onTogglePinned: (GroupDto) -> Unit,
    onToggleMuted: (GroupDto) -> Unit,
    onRequestRemoveChat: (GroupDto) -> Unit,
    onToggleWhisperRoomPinned: (WhisperRoomSummary) -> Unit,
    onRemoveWhisperRoom: (WhisperRoomSummary) -> Unit,
    onBeginSelection: (GroupDto) -> Unit,
) {
    // Remembered per row, so each row keeps its own menu flag across recompositions; the flag is
    // lost when the row leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    // These five are declared without values and assigned once in each branch of the when below,
    // and Kotlin accepts the reads after it only because every path assigns all of them.
    val title: String
    val subtitle: String
    val timestamp: String?
    val unread: Int
    val tag: String
    when (item) {
        is MainChatListItem.GroupItem -> {
            title = item.ui.title
            subtitle = item.ui.preview
            timestamp = item.ui.timestamp
            // A group's count is forced to 0 when hasUnread is false, so no badge is drawn. For
            // example, unread 3 with hasUnread false gives 0. A whisper room's unreadCount is used
            // as is.
            unread = if (item.ui.hasUnread) item.ui.unread else 0
            // The distinct prefixes keep a group and a whisper room with the same id apart in
            // tests. The marks below add suffixes to this tag; for example, chat 7's badge is
            // "chat_row_7_unread".
            tag = "chat_row_${item.chat.id}"
        }
        is MainChatListItem.WhisperItem -> {
            title = item.ui.title
            subtitle = item.ui.subtitle
            timestamp = item.ui.timestamp
            unread = item.room.unreadCount
            // Whisper rooms get their own prefix, so room "7" is tagged "whisper_row_7" and never
            // collides with chat 7.
            tag = "whisper_row_${item.room.id}"
        }
    }
    Box {
        // The long press is ignored in edit mode, so the menu can't open while chats are being
        // selected. A tap still calls onOpen or onOpenWhisper in either mode.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
                .combinedClickable(
                    onClick = {
                        when (item) {
                            is MainChatListItem.GroupItem -> onOpen(item.chat)
                            is MainChatListItem.WhisperItem -> onOpenWhisper(item.room)
                        }
                    },
                    onLongClick = { if (!isEditMode) menuOpen = true },
                )
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .testTag(tag),
        ) {
            // Weight 1 gives the text column all the width left after the trailing column, so long
            // titles ellipsize instead of pushing the timestamp and badge out of view.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End) {
                // With no timestamp nothing is drawn here, and the pin, mute and badge marks move
                // up.
                timestamp?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                // A blank pinnedAt counts as not pinned, the same test the menu label uses, so the
                // mark and the menu's Pin/Unpin label always agree.
                if (item is MainChatListItem.GroupItem && !item.chat.pinnedAt.isNullOrBlank()) {
                    Text("📌", modifier = Modifier.testTag("${tag}_pinned"))
                }
                if (item is MainChatListItem.GroupItem && !item.chat.mutedAt.isNullOrBlank()) {
                    Text("🔕", modifier = Modifier.testTag("${tag}_muted"))
                }
                // The badge appears only for counts above zero, drawn as text on a primary-colored
                // circle.
                if (unread > 0) {
                    Text(
                        unread.toString(),
                        color = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.primary, CircleShape)
                            .padding(horizontal = 6.dp)
                            .testTag("${tag}_unread"),
                    )
                }
            }
        }
        // The menu sits in the same Box as the row, so it opens anchored to that row. Dismissing
        // it by tapping outside only clears the flag.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            when (item) {
                is MainChatListItem.GroupItem -> {
                    val chat = item.chat
                    // The label flips on the chat's current pinnedAt, and onTogglePinned receives
                    // the chat as drawn, leaving the actual state change to the caller.
                    DropdownMenuItem(
                        text = { Text(if (chat.pinnedAt.isNullOrBlank()) ChatsL10n.actionPin() else ChatsL10n.actionUnpin()) },
                        onClick = { menuOpen = false; onTogglePinned(chat) },
                        modifier = Modifier.testTag("chat_menu_pin"),
                    )
                    // Mute works like pin: a blank or null mutedAt shows "Mute", anything else
                    // shows "Unmute".
                    DropdownMenuItem(
                        text = { Text(if (chat.mutedAt.isNullOrBlank()) ChatsL10n.actionMute() else ChatsL10n.actionUnmute()) },
                        onClick = { menuOpen = false; onToggleMuted(chat) },
                        modifier = Modifier.testTag("chat_menu_mute"),
                    )
                    // Only a DM can be moved into a whisper room; an isDm of null counts as not a
                    // DM.
                    if (chat.isDm == true) {
                        DropdownMenuItem(
                            text = { Text(ChatsL10n.tabWhisper()) },
                            onClick = { menuOpen = false; onCreateWhisperFromChat(chat) },
                            modifier = Modifier.testTag("chat_menu_whisper"),
                        )
                    }
                    // "Select" passes the chat to onBeginSelection, which is how edit mode is
                    // entered from a row.
                    DropdownMenuItem(
                        text = { Text(ChatsL10n.editShort()) },
                        onClick = { menuOpen = false; onBeginSelection(chat) },
                        modifier = Modifier.testTag("chat_menu_select"),
                    )
                    // Delete does not remove anything here; it only hands the chat to
                    // onRequestRemoveChat.
                    DropdownMenuItem(
                        text = { Text(ChatsL10n.actionDelete()) },
                        onClick = { menuOpen = false; onRequestRemoveChat(chat) },
                        modifier = Modifier.testTag("chat_menu_delete"),
                    )
                }
                is MainChatListItem.WhisperItem -> {
                    // Whisper rooms test pinnedAt against null only, unlike the blank check used
                    // for group chats. These two entries carry no test tags.
                    DropdownMenuItem(
                        text = { Text(if (item.room.pinnedAt == null) ChatsL10n.actionPin() else ChatsL10n.actionUnpin()) },
                        onClick = { menuOpen = false; onToggleWhisperRoomPinned(item.room) },
                    )
                    DropdownMenuItem(
                        text = { Text(ChatsL10n.actionDelete()) },
                        onClick = { menuOpen = false; onRemoveWhisperRoom(item.room) },
                    )
                }
            }
        }
    }
}
