package com.melrarix.app.ui.whisper

import com.melrarix.app.core.whisper.WhisperBufferedMessage

// Maps a list index to the content type of the message at that index.
class WhisperItemContentType(
    private val contentType: (WhisperBufferedMessage) -> Any?,
    private val items: List<WhisperBufferedMessage>
) : Function1<Int, Any?> {
    /**
     * Reads the list given at construction; an index outside it throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
