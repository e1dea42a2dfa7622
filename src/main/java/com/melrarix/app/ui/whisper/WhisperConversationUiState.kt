package com.melrarix.app.ui.whisper

import com.melrarix.app.core.whisper.WhisperBufferedMessage

/**
 * Defaults describe an idle, empty conversation, except hasMoreOlder, which starts true.
 */
data class WhisperConversationUiState(
    val isLoading: Boolean = false,
    val isLoadingOlder: Boolean = false,
    val isSending: Boolean = false,
    val messages: List<WhisperBufferedMessage> = emptyList(),
    val draft: String = "",
    val error: String? = null,
    val hasMoreOlder: Boolean = true,
    val isReady: Boolean = false,
    val sasCode: String = "",
)
