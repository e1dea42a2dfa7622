/*
 * Holds the screen state for an anonymous conversation: loading and sending flags, buffered
 * messages, draft and reply target, error text, peer presence and verification code status.
 */
package com.melrarix.app.ui.anon

import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.whisper.WhisperBufferedMessage
import com.melrarix.app.core.whisper.WhisperVerificationStatus

/**
 * Defaults describe an idle, empty screen, except that hasMoreBefore starts true and sasStatus
 * starts UNKNOWN.
 */
data class AnonConversationUiState(
    val isLoading: Boolean = false,
    val isLoadingOlder: Boolean = false,
    val isSending: Boolean = false,
    val messages: List<WhisperBufferedMessage> = emptyList(),
    val draft: String = "",
    val replyToMessage: ChatMessageDto? = null,
    val errorMessage: String? = null,
    val hasMoreBefore: Boolean = true,
    val peerOnline: Boolean = false,
    val sasCode: String = "",
    val sasStatus: WhisperVerificationStatus = WhisperVerificationStatus.UNKNOWN,
    val showPeerHiddenProfilePrompt: Boolean = false,
)
