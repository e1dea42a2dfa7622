/*
 * Click handler that passes its group to the open-chat callback.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

internal class NicknameOpenChatAction(
    private val onOpenChat: (GroupDto) -> Unit,
    private val request: GroupDto,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(request)
    }
}
