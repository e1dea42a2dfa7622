/*
 * Sends a request for a normalized token through sendPhoneRequest with no initial message, then
 * closes the create menu. The token input, request message and dialog states are handed over so
 * sendPhoneRequest can update them. Afterwards the menu states are reset through closeCreateMenu.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.sendPhoneRequest
import com.melrarix.app.feature.chats.ChatsTabScreenContent.closeCreateMenu
import android.content.Context
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/**
 * state is a plain ChatsUiState value, not a MutableState, so sendPhoneRequest receives it as it
 * was when this function was called.
 */
internal suspend fun sendPhoneRequestAndClose(
    tokenNormalized: String,
    container: AppContainer,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    tokenInput: androidx.compose.runtime.MutableState<String>,
    tokenRequestMessage: androidx.compose.runtime.MutableState<String>,
    showTokenDialog: androidx.compose.runtime.MutableState<Boolean>,
    showAttachMessagePrompt: androidx.compose.runtime.MutableState<Boolean>,
    showRequestMessageDialog: androidx.compose.runtime.MutableState<Boolean>,
    state: ChatsUiState,
    context: Context,
    showCreateMenu: androidx.compose.runtime.MutableState<Boolean>,
    createMenuRoute: androidx.compose.runtime.MutableState<CreateMenuRoute>,
    createMenuSearchQuery: androidx.compose.runtime.MutableState<String>,
    createMenuSearchScope: androidx.compose.runtime.MutableState<NewMessageComposerSearchScope>,
    createMenuRemoteResults: androidx.compose.runtime.MutableState<List<NewMessageComposerRemoteResult>>,
    createMenuRemoteLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    // initialMessage is null, so this path supplies no message of its own. tokenNormalized is
    // forwarded unchanged.
    sendPhoneRequest(
        tokenNormalized = tokenNormalized,
        container = container,
        onRefresh = onRefresh,
        onOpenChat = onOpenChat,
        tokenInput = tokenInput,
        tokenRequestMessage = tokenRequestMessage,
        showTokenDialog = showTokenDialog,
        showAttachMessagePrompt = showAttachMessagePrompt,
        showRequestMessageDialog = showRequestMessageDialog,
        state = state,
        context = context,
        initialMessage = null
    )
    // Reached only when sendPhoneRequest returns normally. A thrown exception skips it, and the
    // create menu keeps its route, query, scope and results.
    closeCreateMenu(
        showCreateMenu = showCreateMenu,
        createMenuRoute = createMenuRoute,
        createMenuSearchQuery = createMenuSearchQuery,
        createMenuSearchScope = createMenuSearchScope,
        createMenuRemoteResults = createMenuRemoteResults,
        createMenuRemoteLoading = createMenuRemoteLoading
    )
}
