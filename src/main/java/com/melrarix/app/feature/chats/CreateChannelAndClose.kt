/*
 * Creates a channel from the create-menu form state, then closes the create menu. It reads the
 * chosen visibility and comments setting, and passes them with every form, progress and dialog
 * state to createGroup with the channel kind. Only after that call returns does it reset the menu
 * through closeCreateMenu. It is a suspend function, so callers must run it from a coroutine.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.closeCreateMenu
import com.melrarix.app.feature.chats.ChatsTabScreenContent.createGroup
import android.content.Context
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/**
 * Takes the Compose states themselves rather than their values, so createGroup and closeCreateMenu
 * can write to them directly.
 */
internal suspend fun createChannelAndClose(
    newChannelVisibility: androidx.compose.runtime.MutableState<ChannelVisibilityOption>,
    newChannelCommentsEnabled: androidx.compose.runtime.MutableState<Boolean>,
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
    context: Context,
    showCreateGroupDialog: androidx.compose.runtime.MutableState<Boolean>,
    showCreateMenu: androidx.compose.runtime.MutableState<Boolean>,
    createMenuRoute: androidx.compose.runtime.MutableState<CreateMenuRoute>,
    createMenuSearchQuery: androidx.compose.runtime.MutableState<String>,
    createMenuSearchScope: androidx.compose.runtime.MutableState<NewMessageComposerSearchScope>,
    createMenuRemoteResults: androidx.compose.runtime.MutableState<List<NewMessageComposerRemoteResult>>,
    createMenuRemoteLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    // Both selections are read once here. The arguments below therefore carry the values as they
    // stood at call time, even if createGroup later writes to these states.
    val channelVisibility = newChannelVisibility.value
    val channelCommentsEnabled = newChannelCommentsEnabled.value
    // targetKind "CHANNEL" selects channel creation. Visibility is sent as the option's apiValue
    // string rather than as the enum.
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
        targetKind = "CHANNEL",
        channelVisibility = channelVisibility.apiValue,
        channelCommentsEnabled = channelCommentsEnabled
    )
    // Runs only after createGroup returns. If createGroup throws, this line is skipped and the
    // create menu keeps its route, search query, scope, remote results and loading flag.
    closeCreateMenu(
        showCreateMenu = showCreateMenu,
        createMenuRoute = createMenuRoute,
        createMenuSearchQuery = createMenuSearchQuery,
        createMenuSearchScope = createMenuSearchScope,
        createMenuRemoteResults = createMenuRemoteResults,
        createMenuRemoteLoading = createMenuRemoteLoading
    )
}
