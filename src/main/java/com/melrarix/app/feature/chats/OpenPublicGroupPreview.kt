/*
 * Gives a suspending entry point for opening a public group preview. It passes the container, both
 * callbacks and the mutable preview state, in order, to ChatsTabScreenContent.openResolvedGroup,
 * which handles what follows.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.openResolvedGroup

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.PublicGroupDto

internal suspend fun openPublicGroupPreview(
    container: AppContainer,
    onOpenChat: (GroupDto) -> Unit,
    onShowNotice: (String) -> Unit,
    preview: MutableState<PublicGroupDto?>,
) {
    openResolvedGroup(
        container,
        onOpenChat,
        onShowNotice,
        preview,
    )
}
