package com.melrarix.app.ui.whisper

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melrarix.app.core.whisper.WhisperBufferedMessage

class WhisperItemContent(
    private val items: List<WhisperBufferedMessage>,
    private val currentSenderTag: String?
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val msg = items[index]
        // A message is our own when its sender tag matches the current one.
        val isOwn = currentSenderTag != null && msg.senderTag == currentSenderTag
        // With no current sender tag, no message counts as own, even one whose own tag is null.
        WhisperMessageBubble(msg, isOwn)
    }
}
