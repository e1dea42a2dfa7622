package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

/** The chats a folder shows: Chats = direct chats, Channels = channels, Groups = the rest. */
internal fun filterChatsByFolder(chats: List<GroupDto>, folder: ChatsFolderFilter): List<GroupDto> = when (folder) {
    ChatsFolderFilter.All -> chats
    ChatsFolderFilter.Chats -> chats.filter { it.isDm == true }
    ChatsFolderFilter.Channels -> chats.filter { it.type.equals("channel", ignoreCase = true) }
    ChatsFolderFilter.Groups -> chats.filter { it.isDm != true && !it.type.equals("channel", ignoreCase = true) }
}
