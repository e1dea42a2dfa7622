/*
 * Creates a group from the create-menu form state, then closes the create menu. It forwards the
 * group and channel form fields, progress flags and dialog flag to createGroup with the group
 * kind. It then resets the six create-menu states through closeCreateMenu. The order matters,
 * because the menu closes only once createGroup has returned.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.closeCreateMenu
import com.melrarix.app.feature.chats.ChatsTabScreenContent.createGroup
import android.content.Context
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/**
 * Takes the same parameters as createChannelAndClose, but does not read the channel visibility or
 * comments states itself. They are still passed because createGroup takes them.
 */
internal suspend fun createGroupAndClose(
    container: AppContainer,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    newChannelName: androidx.compose.runtime.MutableState<String>,
    newGroupName: androidx.compose.runtime.MutableState<String>,
    newGroupUsername: androidx.compose.runtime.MutableState<String>,
    newChannelUsername: androidx.compose.runtime.MutableState<String>,
    isCreatingChannel: androidx.compose.runtime.MutableState<Boolean>,
    isCreatingGroup: androidx.compose.runtime.MutableState<Boolean>,
    showCreateChannelScreen: androidx.compose.runtime.MutableState<Boolean>,
    newChannelVisibility: androidx.compose.runtime.MutableState<ChannelVisibilityOption>,
    newChannelCommentsEnabled: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    showCreateGroupDialog: androidx.compose.runtime.MutableState<Boolean>,
    showCreateMenu: androidx.compose.runtime.MutableState<Boolean>,
    createMenuRoute: androidx.compose.runtime.MutableState<CreateMenuRoute>,
    createMenuSearchQuery: androidx.compose.runtime.MutableState<String>,
    createMenuSearchScope: androidx.compose.runtime.MutableState<NewMessageComposerSearchScope>,
    createMenuRemoteResults: androidx.compose.runtime.MutableState<List<NewMessageComposerRemoteResult>>,
    createMenuRemoteLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    // Passes targetKind "GROUP" and omits channelVisibility and channelCommentsEnabled, so
    // createGroup uses its own defaults for those two arguments.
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
        targetKind = "GROUP"
    )
    // Because the enclosing function is suspend, this runs only after createGroup finishes. An
    // exception from createGroup propagates past this line and leaves the menu open with its state
    // intact.
    closeCreateMenu(
        showCreateMenu = showCreateMenu,
        createMenuRoute = createMenuRoute,
        createMenuSearchQuery = createMenuSearchQuery,
        createMenuSearchScope = createMenuSearchScope,
        createMenuRemoteResults = createMenuRemoteResults,
        createMenuRemoteLoading = createMenuRemoteLoading
    )
}
