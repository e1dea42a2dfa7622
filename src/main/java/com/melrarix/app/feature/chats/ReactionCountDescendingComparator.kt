/*
 * Orders reactions by a base comparator first, then by higher count.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.MessageReactionDto

class ReactionCountDescendingComparator(
    private val baseComparator: Comparator<MessageReactionDto>,
) : Comparator<MessageReactionDto> {
    override fun compare(left: MessageReactionDto, right: MessageReactionDto): Int {
        val rankResult = baseComparator.compare(left, right)
        if (rankResult != 0) return rankResult
        // Arguments are swapped so that counts 5 and 2 order 5 first.
        return compareValues(right.count, left.count)
    }
}
