/*
 * Puts groups with a non-blank pinnedAt ahead of unpinned ones, and treats all pinned groups as
 * equal.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

internal class RefreshPinnedFirstComparator : Comparator<GroupDto> {
    override fun compare(left: GroupDto, right: GroupDto): Int {
        return compareValues(!right.pinnedAt.isNullOrBlank(), !left.pinnedAt.isNullOrBlank())
    }
}
