/*
 * Opens the discussion linked to the active chat by supplying discussion-specific labels and
 * passing everything to the shared linked-chat opener.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/**
 * Fixes the linked chat type to "DISCUSSION" and passes the active chat along as the source;
 * loading, notices and navigation are delegated.
 */
suspend fun openDiscussionChat(
    discussionId: Int,
    activeChat: GroupDto,
    container: AppContainer,
    onRequestChatsRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    linkedChatActionLoading: MutableState<Boolean>,
    localNoticeMessage: MutableState<String>,
    showAttachments: MutableState<Boolean>
) {
    // ChatsL10n.choose picks the Russian or English text; this label is passed as the fallback
    // title for the linked chat.
    val discussionLabel = ChatsL10n.choose("Обсуждение", "Discussion")
    // Passed as successLabel, so success is reported as a pending request: the discussion appears
    // in chats only after an administrator approves it.
    val discussionPendingMessage = ChatsL10n.choose(
        "Запрос отправлен. Обсуждение появится в чатах после подтверждения администратором.",
        "The request has been sent. The discussion will appear in chats after an administrator approves it."
    )
    // localNoticeMessage here is a non-null MutableState<String>, unlike the String? states used
    // by the other chat actions.
    openLinkedChatFromAttachments(
        container = container,
        activeChat = activeChat,
        onRequestChatsRefresh = onRequestChatsRefresh,
        onOpenChat = onOpenChat,
        linkedChatActionLoading = linkedChatActionLoading,
        localNoticeMessage = localNoticeMessage,
        showAttachments = showAttachments,
        linkedChatId = discussionId,
        linkedChatKind = "DISCUSSION",
        linkedChatFallbackTitle = discussionLabel,
        successLabel = discussionPendingMessage,
    )
}
