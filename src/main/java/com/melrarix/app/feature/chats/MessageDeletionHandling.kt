/*
 * Removes a message deleted over the socket from the open group's state, then persists the
 * resulting list.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.network.SocketMessageDeletedEvent
import kotlinx.coroutines.flow.updateAndGet

internal fun ChatConversationViewModel.handleMessageDeleted(event: SocketMessageDeletedEvent) {
    if (groupId <= 0 || event.groupId != groupId) return
    val updatedState = _uiState.updateAndGet { current ->
        val updatedMessages = current.messages.filterNot { message -> message.id == event.messageId }
        // If no message had that id, the state object is returned unchanged.
        if (updatedMessages.size == current.messages.size) {
            return@updateAndGet current
        }
        // Reply and edit targets are cleared only when they are the deleted message, for example
        // replying to id 7 after deleting id 7.
        current.copy(
            messages = updatedMessages,
            replyToMessage = current.replyToMessage?.takeIf { message -> message.id != event.messageId },
            editingMessage = current.editingMessage?.takeIf { message -> message.id != event.messageId },
        )
    }
    // Persistence gets the messages from the state updateAndGet returned, even when nothing was
    // removed.
    persistMessages(updatedState.messages)
}
