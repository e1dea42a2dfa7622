/*
 * Tie-break comparator that uses the wrapped comparator and, only when it reports equality, orders
 * by WhisperBufferedMessage id; elements of any other type make the casts throw.
 */
package com.melrarix.app.ui.anon

import com.melrarix.app.core.whisper.WhisperBufferedMessage

class CombinedMessagesThenById<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result
        return (a as WhisperBufferedMessage).id.compareTo((b as WhisperBufferedMessage).id)
    }
}
