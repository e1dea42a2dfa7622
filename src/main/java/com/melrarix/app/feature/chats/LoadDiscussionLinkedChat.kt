package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

internal suspend fun loadDiscussionLinkedChat(
    discussionId: Int,
    activeChat: GroupDto,
    container: AppContainer,
    onRequestChatsRefresh: (() -> Unit)?,
    onOpenChat: ((GroupDto) -> Unit)?,
    linkedChatActionLoading: MutableState<Boolean>,
    localNoticeMessage: MutableState<String>,
    showAttachments: MutableState<Boolean>
) {
    // The fallback title and the success notice are each picked by ChatsL10n.choose from a Russian
    // and an English string, so both strings must be edited together.
    openLinkedChatFromAttachments(
        container,
        activeChat,
        onRequestChatsRefresh,
        onOpenChat,
        linkedChatActionLoading,
        localNoticeMessage,
        showAttachments,
        linkedChatId = discussionId,
        linkedChatKind = "DISCUSSION",
        linkedChatFallbackTitle = com.melrarix.app.feature.chats.ChatsL10n.choose("Обсуждение", "Discussion"),
        successLabel = com.melrarix.app.feature.chats.ChatsL10n.choose(
            "Запрос отправлен. Обсуждение появится в чатах после подтверждения администратором.",
            "The request has been sent. The discussion will appear in chats after an administrator approves it."
        )
    )
}
