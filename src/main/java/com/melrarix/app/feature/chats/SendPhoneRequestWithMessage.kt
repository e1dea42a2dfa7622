/*
 * Sends a phone request that carries the current request message text. It forwards to
 * ChatsTabScreenContent.sendPhoneRequest with tokenRequestMessage.value as the final argument and
 * passes every other parameter through by name.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.sendPhoneRequest
import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/**
 * The message is read once from tokenRequestMessage.value at call time. The String passed
 * therefore stays fixed even if the state changes while this suspends. An empty string is passed
 * as is and is not turned into null, although the callee still receives the holder itself too.
 */
private suspend fun sendPhoneRequestWithMessage(
    tokenRequestMessage: MutableState<String>,
    tokenNormalized: String,
    container: AppContainer,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    tokenInput: MutableState<String>,
    showTokenDialog: MutableState<Boolean>,
    showAttachMessagePrompt: MutableState<Boolean>,
    showRequestMessageDialog: MutableState<Boolean>,
    state: ChatsUiState,
    context: Context,
) = sendPhoneRequest(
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
    // The current request message text is attached to the request.
    tokenRequestMessage.value,
)
