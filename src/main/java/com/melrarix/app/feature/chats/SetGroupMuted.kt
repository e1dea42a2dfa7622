/*
 * Toggles a group's mute on the server, choosing the direction from the stored mute timestamp,
 * then stores the server's returned timestamp or shows an error notice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.ToggleGroupMuteRequest
import com.melrarix.app.core.network.ApiErrorParser

private suspend fun setGroupMuted(
    container: AppContainer,
    activeChat: GroupDto,
    attachmentsMutedAt: MutableState<String?>,
    localNoticeMessage: MutableState<String?>
) {
    // A null or blank timestamp means the group is unmuted, so this sends true to mute. Any
    // non-blank value sends false to unmute.
    val shouldMute = attachmentsMutedAt.value.isNullOrBlank()
    runCatching {
        container.api.updateGroupMute(
            activeChat.id,
            ToggleGroupMuteRequest(shouldMute)
        )
    }
        .onSuccess { response ->
            attachmentsMutedAt.value = response.mutedAt
        }
        .onFailure { error ->
            localNoticeMessage.value = ApiErrorParser.toMessage(error)
        }
}
