package com.melrarix.app.ui.whisper

import com.melrarix.app.core.whisper.WhisperBufferedMessage

// Maps a list index to the key of the message at that index.
class WhisperItemKey(
    private val key: (WhisperBufferedMessage) -> Any,
    private val items: List<WhisperBufferedMessage>
) : Function1<Int, Any> {
    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
