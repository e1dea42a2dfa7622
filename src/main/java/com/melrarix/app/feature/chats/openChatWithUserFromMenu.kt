/*
 * Opens a chat with a user picked from the create menu through
 * ChatsTabScreenContent.openChatWithUser, then closes the menu with closeCreateMenu. If opening
 * fails, a toast shows the parsed API error or a localized fallback, and closeCreateMenu is not
 * called.
 */
package com.melrarix.app.feature.chats

import android.content.Context

import kotlin.coroutines.cancellation.CancellationException

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun openChatWithUserFromMenu(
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
    // Any exception from opening the chat is caught here rather than thrown to the caller, except
    // coroutine cancellation, which is passed on.
    runCatching {
        ChatsTabScreenContent.openChatWithUser(container, state, onRefresh, onOpenChat, user)
    }.onSuccess {
        // Runs only when openChatWithUser returned without throwing, so a failed open does not
        // close the menu.
        ChatsTabScreenContent.closeCreateMenu(
            showCreateMenu = showCreateMenu,
            createMenuRoute = createMenuRoute,
            createMenuSearchQuery = createMenuSearchQuery,
            createMenuSearchScope = createMenuSearchScope,
            createMenuRemoteResults = createMenuRemoteResults,
            createMenuRemoteLoading = createMenuRemoteLoading
        )
    }.onFailure {
        // runCatching also catches CancellationException, so it is rethrown here to keep a
        // cancelled coroutine from showing an error toast.
        if (it is CancellationException) throw it
        // A blank parser result, such as "" or "  ", is replaced by ChatsL10n.openChatFailed().
        val text = ApiErrorParser.toMessage(it).ifBlank { ChatsL10n.openChatFailed() }
        ChatsTabScreenContent.showToast(context, text)
    }
}
