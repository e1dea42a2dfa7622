package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.OpenDirectChatRequest
import com.melrarix.app.core.model.PublicDmPolicy
import com.melrarix.app.core.model.PublicProfileDto

/**
 * Opens (or finds) the cloud DM with userId on the server. A paid policy changes nothing here: the
 * server charges the first message, not the opening. Null when the server names no chat.
 */
internal suspend fun resolvePublicProfileCloudChat(
    container: AppContainer,
    userId: Int,
    profileHint: PublicProfileDto?,
    @Suppress("UNUSED_PARAMETER") publicDmPolicy: PublicDmPolicy?,
): GroupDto? {
    val response = container.api.openDirectChat(OpenDirectChatRequest(peerId = userId))
    return response.group ?: (response.chatId ?: response.id)?.let { GroupDto(id = it, name = profileHint?.name, isDm = true) }
}
