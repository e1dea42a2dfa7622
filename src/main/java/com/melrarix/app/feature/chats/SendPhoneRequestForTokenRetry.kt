/*
 * Forwards a phone request for the given token to ChatsTabScreenContent.sendPhoneRequest with a
 * null message. The state holders, ChatsUiState, context and callbacks pass through unchanged by
 * name.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.feature.chats.ChatsTabScreenContent.sendPhoneRequest
import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

/**
 * A suspend wrapper with no logic of its own. Nothing is retried or checked here: sendPhoneRequest
 * is called once, and its result and any exception come straight back to the caller.
 */
private suspend fun sendPhoneRequestForTokenRetry(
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
