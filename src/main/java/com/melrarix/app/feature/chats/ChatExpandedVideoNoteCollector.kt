/*
 * Collapses an expanded video note once its message is no longer in the emitted set of visible
 * list keys. The expanded key is captured at construction. The collector finds the message whose
 * video note attachment produces that key. If the message's list key is missing from the set, it
 * clears the expanded key and, when no scroll is active, reapplies the saved scroll position.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class ChatExpandedVideoNoteCollector(
    private val state: ChatConversationUiState,
    private val listState: LazyListState,
    private val currentExpandedKey: String?,
    private val expandedVideoNoteKeyState: MutableState<String?>,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        val expandedMessage = state.messages.firstOrNull { message ->
            message.attachments.orEmpty().any { attachment ->
                isVideoNoteAttachment(attachment) && videoNoteMessageKey(message, attachment) == currentExpandedKey
            }
        } ?: return
        if (value.contains(messageListKey(expandedMessage))) return

        // Collapse the expanded video note once it scrolls out of view, keeping the current scroll position.
        val firstIndex = listState.firstVisibleItemIndex
        // Index and offset are read before the key is cleared, so they describe the layout as it
        // was before the collapse.
        val firstOffset = listState.firstVisibleItemScrollOffset
        val wasScrolling = listState.isScrollInProgress
        expandedVideoNoteKeyState.value = null
        // Restoring is skipped during an active scroll, so the position write does not compete
        // with the user's ongoing scroll.
        if (!wasScrolling) {
            listState.scrollToItem(firstIndex, firstOffset)
        }
    }
}
