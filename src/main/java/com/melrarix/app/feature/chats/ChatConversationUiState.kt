/*
 * Holds one chat conversation screen's state as a single immutable value: loading and sending
 * flags, the message list, the draft with its reply, edit and attachment context, typing and
 * presence data, and error text.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.PendingChatAttachment
import com.melrarix.app.core.model.UserPresenceDto

/**
 * Every field has a default, so a no-argument instance is idle, empty and disconnected; as a data
 * class it gets copy() for deriving changed states.
 */
data class ChatConversationUiState(
    val isLoading: Boolean = false,
    val isLoadingOlder: Boolean = false,
    val isSending: Boolean = false,
    val isPreparingAttachment: Boolean = false,
    val messages: List<ChatMessageDto> = emptyList(),
    val draftMessage: String = "",
    val replyToMessage: ChatMessageDto? = null,
    val editingMessage: ChatMessageDto? = null,
    val pendingAttachments: List<PendingChatAttachment> = emptyList(),
    val errorMessage: String? = null,
    val hasMoreBefore: Boolean = false,
    val typingUserIds: Set<Int> = emptySet(),
    val isRealtimeConnected: Boolean = false,
    val peerPresence: UserPresenceDto? = null,
    val shouldReloadPeerPresence: Boolean = false,
    val relationshipsPeerInfo: Set<Int> = emptySet(),
)
