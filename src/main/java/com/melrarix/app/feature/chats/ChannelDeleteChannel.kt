/*
 * Deletes the channel on the server, passing the apiValue of the chosen discussion action, and
 * raises the deleting flag while the call runs.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun deleteChannelAdminChannel(
    container: AppContainer,
    action: ChannelDeleteDiscussionAction,
    isDeletingChannelState: MutableState<Boolean>,
    channelStateHolder: MutableState<GroupDto>,
    localNoticeState: MutableState<String>,
    onDeleteChannel: (Int) -> Unit,
) {
    var isDeletingChannel by isDeletingChannelState
    val channelState by channelStateHolder
    var localNotice by localNoticeState

    isDeletingChannel = true
    runCatching {
        container.api.deleteGroup(
            channelState.id,
            action.apiValue,
        )
    }.onSuccess {
        // On success the deleting flag stays set and the channel id is passed to onDeleteChannel.
        onDeleteChannel(channelState.id)
    }.onFailure { throwable ->
        localNotice = ApiErrorParser.toMessage(throwable)
        // The flag is cleared only on failure, and the error message is shown in localNotice.
        isDeletingChannel = false
    }
}
