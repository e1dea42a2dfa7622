/*
 * Maps a list index to the content type the given function assigns to that group-invite request.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupInviteRequestDto

class GroupRequestsItemsContentTypeLookup(
    private val contentType: (GroupInviteRequestDto) -> Any?,
    private val items: List<GroupInviteRequestDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
