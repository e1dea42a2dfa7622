/*
 * Gives a suspending entry point for opening an invite preview. It passes the container, both
 * callbacks and the mutable preview state, in the same order, to
 * ChatsTabScreenContent.openResolvedInvite, which handles what follows.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.openResolvedInvite

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.InvitePreviewResponseDto

internal suspend fun openInviteLinkPreview(
    container: AppContainer,
    onOpenChat: (GroupDto) -> Unit,
    onShowNotice: (String) -> Unit,
    preview: MutableState<InvitePreviewResponseDto?>,
) {
    openResolvedInvite(
        container,
        onOpenChat,
        onShowNotice,
        preview,
    )
}
