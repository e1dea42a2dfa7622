/*
 * Maps a list index to the key the given function derives from that group.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

class NicknameRequestsItemsKeyLookup(
    private val key: (GroupDto) -> Any,
    private val items: List<GroupDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
