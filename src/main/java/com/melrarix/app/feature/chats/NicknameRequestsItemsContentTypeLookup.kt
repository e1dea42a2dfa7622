/*
 * Maps a list index to the content type the given function assigns to that group.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

class NicknameRequestsItemsContentTypeLookup(
    private val contentType: (GroupDto) -> Any?,
    private val items: List<GroupDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
