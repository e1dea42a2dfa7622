package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

/**
 * The title a chat shows in lists: its name, else (for a DM) the peer's username, else a fallback.
 */
internal fun GroupDto.chatDisplayTitle(): String =
    name?.trim()?.takeIf { it.isNotBlank() }
        ?: peer?.username?.trim()?.takeIf { it.isNotBlank() }
        ?: ChatsL10n.fallbackDialog()
