/*
 * Starts group creation by handing the create-form state to createGroup, with targetKind set to
 * "GROUP". The helper also takes the channel form's fields: name, username, visibility, comment
 * setting, busy flag and screen flag. So those fields are passed as well, even from this group
 * entry point.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.createGroup
import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/**
 * Suspends while createGroup runs. The caller's MutableState objects, including isCreatingGroup
 * and showCreateGroupDialog, are passed as they are, so any changes the helper makes reach the
 * calling UI.
 */
internal suspend fun submitNewGroup(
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
    newChannelVisibility: MutableState<ChannelVisibilityOption>,
    newChannelCommentsEnabled: MutableState<Boolean>,
    context: Context,
    showCreateGroupDialog: MutableState<Boolean>
) {
    // Every argument comes straight from a parameter except targetKind, which is the literal
    // "GROUP".
    createGroup(
        container = container,
        onRefresh = onRefresh,
        onOpenChat = onOpenChat,
        newChannelName = newChannelName,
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
        targetKind = "GROUP",
    )
}
