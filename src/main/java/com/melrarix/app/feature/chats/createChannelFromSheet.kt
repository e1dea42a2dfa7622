/*
 * Creates a channel by handing off to ChatsTabScreenContent.createGroup with kind fixed to
 * "CHANNEL" and the sheet's visibility and comments choices read at call time. The sheet's name,
 * username, busy-flag and dialog states are passed through unchanged, so any updates createGroup
 * makes land in the caller's state holders.
 */
package com.melrarix.app.feature.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

suspend fun createChannelFromSheet(
    newChannelVisibility: MutableState<ChannelVisibilityOption>,
    newChannelCommentsEnabled: MutableState<Boolean>,
    container: AppContainer,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    newChannelName: MutableState<String>,
    newGroupName: MutableState<String>,
    newGroupUsername: MutableState<String>,
    newChannelUsername: MutableState<String>,
    isCreatingChannel: MutableState<Boolean>,
    isCreatingGroup: MutableState<Boolean>,
    showCreateChannelScreen: MutableState<Boolean>,
    context: Context,
    showCreateGroupDialog: MutableState<Boolean>
) {
    // The channel name state goes in as nameState. visibility is the apiValue of the option held
    // when this call starts, and allowComments is the comments flag read at that same moment.
    ChatsTabScreenContent.createGroup(
        container = container,
        onRefresh = onRefresh,
        onOpenChat = onOpenChat,
        nameState = newChannelName,
        newGroupName = newGroupName,
        newGroupUsername = newGroupUsername,
        newChannelUsername = newChannelUsername,
        isCreatingChannel = isCreatingChannel,
        isCreatingGroup = isCreatingGroup,
        showCreateChannelScreen = showCreateChannelScreen,
        newChannelVisibility = newChannelVisibility,
        newChannelCommentsEnabled = newChannelCommentsEnabled,
        context = context,
        showCreateGroupDialog = showCreateGroupDialog,
        kind = "CHANNEL",
        visibility = newChannelVisibility.value.apiValue,
        allowComments = newChannelCommentsEnabled.value
    )
}
