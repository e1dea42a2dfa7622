/*
 * Binds one filtered chat item to the open-chat handler, which receives that item's chat on click.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

internal class NewMessageComposerFilteredChatClick(
    private val onOpenChat: (GroupDto) -> Unit,
    private val item: NewMessageComposerChatItem,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(item.chat)
    }
}
