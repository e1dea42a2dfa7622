/*
 * Maps a list index to the key the given function derives from that group-invite request.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupInviteRequestDto

class GroupRequestsItemsKeyLookup(
    private val key: (GroupInviteRequestDto) -> Any,
    private val items: List<GroupInviteRequestDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
