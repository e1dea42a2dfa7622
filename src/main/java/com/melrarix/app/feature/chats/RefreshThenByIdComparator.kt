/*
 * Wraps another group comparator and breaks its ties by ascending id, so groups with different ids
 * never compare equal.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

internal class RefreshThenByIdComparator(
    private val comparator: Comparator<GroupDto>
) : Comparator<GroupDto> {
    override fun compare(left: GroupDto, right: GroupDto): Int {
        val primary = comparator.compare(left, right)
        if (primary != 0) return primary
        return compareValues(left.id, right.id)
    }
}
