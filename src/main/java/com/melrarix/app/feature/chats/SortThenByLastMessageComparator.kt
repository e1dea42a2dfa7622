/*
 * Delegates to a wrapped group comparator and falls back to descending last-message id on ties. A
 * missing last message counts as 0.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

private class SortThenByLastMessageComparator(
    private val comparator: Comparator<GroupDto>
) : Comparator<GroupDto> {
    override fun compare(left: GroupDto, right: GroupDto): Int {
        val primary = comparator.compare(left, right)
        if (primary != 0) return primary
        return compareValues(right.lastMessage?.id ?: 0, left.lastMessage?.id ?: 0)
    }
}
