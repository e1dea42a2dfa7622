package com.melrarix.app.feature.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Forum
import com.melrarix.app.core.model.GroupDto

/**
 * Chat info's link to the chat tied to this one: a channel's discussion (its id handed to onOpen),
 * or a discussion's channel (null handed); a chat with neither has no link.
 */
internal fun linkedChatAction(chat: GroupDto, isLoading: Boolean, onOpen: (Int?) -> Unit): ChatAttachmentsLinkedChatAction? = when {
    chat.discussionGroupId != null -> ChatAttachmentsLinkedChatAction(
        title = ChatsL10n.choose("Обсуждение", "Discussion"),
        icon = Icons.Rounded.Forum,
        tint = AttachmentsBlue,
        isLoading = isLoading,
        onClick = { onOpen(chat.discussionGroupId) },
    )
    chat.discussionForId != null -> ChatAttachmentsLinkedChatAction(
        title = ChatsL10n.choose("Канал", "Channel"),
        icon = Icons.Rounded.Campaign,
        tint = AttachmentsBlue,
        isLoading = isLoading,
        onClick = { onOpen(null) },
    )
    else -> null
}
