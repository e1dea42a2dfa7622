package com.melrarix.app.feature.chats

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/**
 * The DM as the main chat list holds it now, so trust changes since the chat was opened count.
 * Null for anything but a DM, a chat no longer in the main list (a nickname request) or when the
 * list can't be fetched.
 */
suspend fun resolveDirectChatForCalls(container: AppContainer, activeChat: GroupDto): GroupDto? {
    if (activeChat.isDm != true) return null
    return runCatching { container.api.myGroups(scope = "all") }.getOrNull()
        ?.groups
        ?.firstOrNull { it.id == activeChat.id && it.isDm == true }
}
