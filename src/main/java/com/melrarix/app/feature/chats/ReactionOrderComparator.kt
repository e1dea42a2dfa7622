/*
 * Orders reactions by a base comparator, then by each emoji's position in a configured order list.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.MessageReactionDto

class ReactionOrderComparator(
    private val baseComparator: Comparator<MessageReactionDto>,
    private val availableReactionOrder: List<String>,
) : Comparator<MessageReactionDto> {
    override fun compare(left: MessageReactionDto, right: MessageReactionDto): Int {
        val baseResult = baseComparator.compare(left, right)
        if (baseResult != 0) return baseResult
        // Emojis missing from the order list sort after all listed ones
        val leftRank = availableReactionOrder.indexOf(left.emoji).takeIf { it != -1 }
            ?: (availableReactionOrder.size + 99)
        val rightRank = availableReactionOrder.indexOf(right.emoji).takeIf { it != -1 }
            ?: (availableReactionOrder.size + 99)
        // With a three-item list, listed emojis rank 0 to 2 and any unlisted emoji ranks 102, so
        // unlisted ones tie with each other.
        return compareValues(leftRank, rightRank)
    }
}
