/*
 * Renames and re-describes the current channel through updateGroup, then copies the server's reply
 * back into the local channel and profile state and shows a localized notice. Any failure becomes
 * a parsed error message instead.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupProfileDto
import com.melrarix.app.core.model.UpdateGroupRequest
import com.melrarix.app.core.network.ApiErrorParser

private suspend fun createPublicChannelLink(
    container: AppContainer,
    name: String,
    description: String,
    channelState: MutableState<GroupDto>,
    onChannelUpdated: (GroupDto) -> Unit,
    channelProfile: MutableState<GroupProfileDto?>,
    localNotice: MutableState<String?>
) {
    // Only name and description are sent, so the username applied below comes solely from the
    // server's reply.
    runCatching {
        container.api.updateGroup(
            channelState.value.id,
            UpdateGroupRequest(name = name, description = description)
        ).group
    }.onSuccess { payload ->
        val nextChannel = channelState.value.copy(
            username = payload.username,
            name = payload.name ?: channelState.value.name,
            description = payload.description
        )
        channelState.value = nextChannel
        onChannelUpdated(nextChannel)
        // This stays null when no profile is loaded. The name falls back to the old profile name
        // only when both the reply's name and the channel's name are null.
        channelProfile.value = channelProfile.value?.copy(
            name = nextChannel.name ?: channelProfile.value?.name,
            description = nextChannel.description
        )
        localNotice.value = ChatsL10n.choose("Публичная ссылка канала создана.", "Public channel link created.")
    }.onFailure { error ->
        localNotice.value = ApiErrorParser.toMessage(error)
    }
}
