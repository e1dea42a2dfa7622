package com.melrarix.app.ui.whisper

import com.melrarix.app.core.whisper.WhisperBufferedMessage

/**
 * Defaults describe an idle, empty conversation, except hasMoreBefore, which starts true.
 */
data class WhisperConversationUiState(
    val isLoading: Boolean = false,
    val isLoadingOlder: Boolean = false,
    val isSending: Boolean = false,
    val messages: List<WhisperBufferedMessage> = emptyList(),
    val draft: String = "",
    val errorMessage: String? = null,
    val hasMoreBefore: Boolean = true,
    val peerOnline: Boolean = false,
    val sasCode: String = "",
)
