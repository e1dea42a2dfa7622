/*
 * Sends a phone request for the given token through ChatsTabScreenContent.sendPhoneRequest, with
 * no message attached. The dialog flags, input holders, ChatsUiState, context and callbacks are
 * forwarded unchanged by name.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.sendPhoneRequest
import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/**
 * Must run in a coroutine, and its result is whatever sendPhoneRequest returns. No normalization
 * happens here: tokenNormalized is passed exactly as received, so an empty or untrimmed value
 * reaches the callee as is.
 */
private suspend fun sendPhoneRequestForToken(
    tokenNormalized: String,
    container: AppContainer,
    onRefresh: () -> Unit,
    onOpenChat: (GroupDto) -> Unit,
    tokenInput: MutableState<String>,
    tokenRequestMessage: MutableState<String>,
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
    // No message is attached to the request.
    null,
)
