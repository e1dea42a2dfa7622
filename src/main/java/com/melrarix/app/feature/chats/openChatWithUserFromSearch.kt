/*
 * Opens a chat with a user found through the create menu's search by calling
 * ChatsTabScreenContent.openChatWithUser. On success the menu's route, query, scope, remote
 * results and loading flag are handed to closeCreateMenu. On failure a toast shows the parsed
 * error text, and the menu is not closed.
 */
package com.melrarix.app.feature.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun openChatWithUserFromSearch(
    user: UserDto,
    container: AppContainer,
    state: ChatsUiState,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    showCreateMenu: MutableState<Boolean>,
    createMenuRoute: MutableState<CreateMenuRoute>,
    createMenuSearchQuery: MutableState<String>,
    createMenuSearchScope: MutableState<NewMessageComposerSearchScope>,
    createMenuRemoteResults: MutableState<List<NewMessageComposerRemoteResult>>,
    createMenuRemoteLoading: MutableState<Boolean>,
    context: Context
) {
    // Failures are turned into a toast instead of propagating, except coroutine cancellation,
    // which is rethrown.
    runCatching {
        ChatsTabScreenContent.openChatWithUser(container, state, onRefresh, onOpenChat, user)
    }.onSuccess {
        // Reached only if openChatWithUser completed without an exception.
        ChatsTabScreenContent.closeCreateMenu(
            showCreateMenu = showCreateMenu,
            createMenuRoute = createMenuRoute,
            createMenuSearchQuery = createMenuSearchQuery,
            createMenuSearchScope = createMenuSearchScope,
            createMenuRemoteResults = createMenuRemoteResults,
            createMenuRemoteLoading = createMenuRemoteLoading
        )
    }.onFailure {
        // Cancellation is caught by runCatching like any other Throwable, so it must be rethrown
        // before the toast logic runs.
        if (it is CancellationException) throw it
        // ifBlank replaces an empty or whitespace-only parsed message with the generic localized
        // failure text.
        val text = ApiErrorParser.toMessage(it).ifBlank { ChatsL10n.openChatFailed() }
        ChatsTabScreenContent.showToast(context, text)
    }
}
