/*
 * Wraps a message comparator and breaks its ties by ascending id.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChatMessageDto

class MessageIdTieBreaker(
    private val baseComparator: Comparator<ChatMessageDto>,
) : Comparator<ChatMessageDto> {
    override fun compare(left: ChatMessageDto, right: ChatMessageDto): Int {
        val baseResult = baseComparator.compare(left, right)
        if (baseResult != 0) return baseResult
        // For base ties, ids 3 and 8 order 3 before 8.
        return left.id.compareTo(right.id)
    }
}
