/*
 * Finds the chat that a contact invite leads to, clears the invite preview state, and opens that
 * chat.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.createContactInviteFallbackDm

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ContactInvitePreviewResponseDto
import com.melrarix.app.core.model.GroupDto

internal suspend fun resolveContactInviteChat(
    container: AppContainer,
    existingChatId: Int?,
    preview: ContactInvitePreviewResponseDto,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    showContactInvitePreview: MutableState<Boolean>,
    contactInvitePreview: MutableState<ContactInvitePreviewResponseDto?>,
    contactInvitePreviewCode: MutableState<String?>
) {
    // Requests groups with "all" and a limit of 200, then searches only that returned list.
    val groups = container.api.myGroups("all", 200).groups
    // If no group matches, a fallback DM is built from the preview. That path unwraps
    // existingChatId with !!, so the id must be non-null.
    val chat = groups.firstOrNull { it.id == existingChatId }
        ?: createContactInviteFallbackDm(existingChatId!!, preview)
    // The preview flag, preview and code are cleared before onRefresh and onOpenChat run.
    showContactInvitePreview.value = false
    contactInvitePreview.value = null
    contactInvitePreviewCode.value = null
    onRefresh()
    onOpenChat(chat)
}
