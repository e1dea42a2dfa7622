/*
 * Opens the discussion-linked chat of the active channel by reusing openLinkedChatFromAttachments
 * with kind CHANNEL and the shared Compose state holders. The fallback title is a fixed localized
 * "Channel" label rather than a community name.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/**
 * The success label is the same pending-approval message that the profile-community join path
 * uses.
 */
internal suspend fun loadChannelLinkedChat(
    activeChat: GroupDto,
    container: AppContainer,
    onRequestChatsRefresh: (() -> Unit)?,
    onOpenChat: ((GroupDto) -> Unit)?,
    linkedChatActionLoading: MutableState<Boolean>,
    localNoticeMessage: MutableState<String>,
    showAttachments: MutableState<Boolean>
) {
    // A null discussionForId is sent as id 0 rather than skipping the call; the callee then opens
    // nothing.
    openLinkedChatFromAttachments(
        container,
        activeChat,
        onRequestChatsRefresh,
        onOpenChat,
        linkedChatActionLoading,
        localNoticeMessage,
        showAttachments,
        linkedChatId = activeChat.discussionForId ?: 0,
        linkedChatKind = "CHANNEL",
        linkedChatFallbackTitle = com.melrarix.app.feature.chats.ChatsL10n.choose("Канал", "Channel"),
        successLabel = com.melrarix.app.feature.chats.ChatsL10n.channelJoinPreviewPendingMessage()
    )
}
