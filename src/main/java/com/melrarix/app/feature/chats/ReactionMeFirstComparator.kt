/*
 * Puts reactions flagged as the user's own before all others.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.MessageReactionDto

class ReactionMeFirstComparator : Comparator<MessageReactionDto> {
    override fun compare(left: MessageReactionDto, right: MessageReactionDto): Int {
        // Swapping the arguments makes true sort before false; a null flag counts as false.
        return compareValuesBy(right, left) { it.me == true }
    }
}
