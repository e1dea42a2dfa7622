/*
 * Orders WhisperBufferedMessage values by the epoch that parseEpoch derives from createdAt;
 * through compareValues, a null epoch sorts before any value.
 */
package com.melrarix.app.ui.anon

import com.melrarix.app.core.whisper.WhisperBufferedMessage

class SendMessageCreatedAtComparator<T>(
    private val model: AnonConversationViewModel
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            model.parseEpoch((a as WhisperBufferedMessage).createdAt),
            model.parseEpoch((b as WhisperBufferedMessage).createdAt)
        )
    }
}
