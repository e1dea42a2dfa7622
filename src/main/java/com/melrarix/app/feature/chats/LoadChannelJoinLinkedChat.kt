/*
 * Routes a request to open the channel behind a profile community into
 * openLinkedChatFromAttachments, tagged CHANNEL, with the community id as the target. The caller's
 * Compose state holders pass through unchanged for that function to update.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.PublicProfileCommunityDto

internal suspend fun loadChannelJoinLinkedChat(
    community: PublicProfileCommunityDto,
    container: AppContainer,
    activeChat: GroupDto,
    onRequestChatsRefresh: (() -> Unit)?,
    onOpenChat: ((GroupDto) -> Unit)?,
    linkedChatActionLoading: MutableState<Boolean>,
    localNoticeMessage: MutableState<String>,
    showAttachments: MutableState<Boolean>
) {
    val cid = community.id
    // A null or blank name such as "  " is replaced by ChatsL10n.channelJoinPreviewFallback(), so
    // the community name is used only when it has visible text.
    val cn = community.name?.takeIf { it.isNotBlank() } ?: com.melrarix.app.feature.chats.ChatsL10n.channelJoinPreviewFallback()
    val pending = com.melrarix.app.feature.chats.ChatsL10n.channelJoinPreviewPendingMessage()
    openLinkedChatFromAttachments(
        container,
        activeChat,
        onRequestChatsRefresh,
        onOpenChat,
        linkedChatActionLoading,
        localNoticeMessage,
        showAttachments,
        linkedChatId = cid,
        linkedChatKind = "CHANNEL",
        linkedChatFallbackTitle = cn,
        successLabel = pending
    )
}
