/*
 * Gives the contact-invite redeem step a top-level suspend entry point. It forwards the container,
 * the callbacks, the invite preview state and the Context to redeemContactInvite on
 * ChatsTabScreenContent.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.redeemContactInvite

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ContactInvitePreviewResponseDto
import com.melrarix.app.core.model.GroupDto

/**
 * Adds no logic of its own. Whatever the delegate sets on these MutableState holders is what the
 * calling screen observes.
 */
internal suspend fun redeemContactInviteAction(
    container: AppContainer,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    contactInvitePreview: MutableState<ContactInvitePreviewResponseDto?>,
    contactInvitePreviewCode: MutableState<String?>,
    isRedeemingContactInvite: MutableState<Boolean>,
    context: Context,
    showContactInvitePreview: MutableState<Boolean>
) {
    // Named arguments keep each state holder bound to the matching delegate parameter.
    redeemContactInvite(
        container = container,
        onRefresh = onRefresh,
        onOpenChat = onOpenChat,
        contactInvitePreview = contactInvitePreview,
        contactInvitePreviewCode = contactInvitePreviewCode,
        isRedeemingContactInvite = isRedeemingContactInvite,
        context = context,
        showContactInvitePreview = showContactInvitePreview,
    )
}
