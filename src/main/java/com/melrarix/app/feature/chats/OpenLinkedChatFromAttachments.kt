package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.network.ApiErrorParser

/**
 * Opens the chat linked to the active one (a channel's discussion, or a discussion's channel)
 * from chat info: the user's own copy when a member, else after joining it; a join that waits
 * for approval shows successLabel instead.
 */
internal suspend fun openLinkedChatFromAttachments(
    container: AppContainer,
    activeChat: GroupDto,
    onRequestChatsRefresh: (() -> Unit)?,
    onOpenChat: ((GroupDto) -> Unit)?,
    linkedChatActionLoading: MutableState<Boolean>,
    localNoticeMessage: MutableState<String>,
    showAttachments: MutableState<Boolean>,
    linkedChatId: Int,
    linkedChatKind: String,
    linkedChatFallbackTitle: String,
    successLabel: String,
) {
    if (linkedChatId <= 0 || linkedChatId == activeChat.id || linkedChatActionLoading.value) return
    linkedChatActionLoading.value = true
    try {
        val own = container.api.myGroups().groups.firstOrNull { it.id == linkedChatId }
        val chat = own ?: run {
            if (container.api.joinChannel(linkedChatId).state.equals("pending", ignoreCase = true)) {
                localNoticeMessage.value = successLabel
                return
            }
            onRequestChatsRefresh?.invoke()
            GroupDto(id = linkedChatId, name = linkedChatFallbackTitle, type = linkedChatKind.lowercase())
        }
        showAttachments.value = false
        onOpenChat?.invoke(chat)
    } catch (error: Exception) {
        localNoticeMessage.value = ApiErrorParser.toMessage(error)
    } finally {
        linkedChatActionLoading.value = false
    }
}
