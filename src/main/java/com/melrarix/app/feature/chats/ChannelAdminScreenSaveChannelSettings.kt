/*
 * Sends the edited name, username and description for the current channel to updateGroup. On
 * success it merges the returned values into the channel state, reports the new channel to the
 * caller, mirrors name and description into any loaded profile and shows a localized confirmation.
 * If anything is thrown, the notice shows the parsed error text instead.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupProfileDto
import com.melrarix.app.core.model.UpdateGroupRequest
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun saveChannelSettings(
    container: AppContainer,
    name: String,
    username: String,
    description: String,
    channelState: MutableState<GroupDto>,
    onChannelUpdated: (GroupDto) -> Unit,
    channelProfile: MutableState<GroupProfileDto?>,
    localNotice: MutableState<String?>
) {
    runCatching {
        val updated = container.api.updateGroup(
            channelState.value.id,
            UpdateGroupRequest(
                name = name,
                username = username,
                description = description
            )
        )
        updated.group
    }.onSuccess { payload ->
        val nextChannel = channelState.value.copy(
            username = payload.username,
            name = payload.name ?: channelState.value.name,
            description = payload.description
        )
        // nextChannel keeps the old name if the reply's name is null, but it takes username and
        // description from the reply as they are, null included.
        channelState.value = nextChannel
        onChannelUpdated(nextChannel)
        channelProfile.value = channelProfile.value?.copy(
            name = nextChannel.name ?: channelProfile.value?.name,
            description = nextChannel.description
        )
        localNotice.value = ChatsL10n.choose("Настройки канала сохранены.", "Channel settings saved.")
    }.onFailure { error ->
        localNotice.value = ApiErrorParser.toMessage(error)
    }
}
