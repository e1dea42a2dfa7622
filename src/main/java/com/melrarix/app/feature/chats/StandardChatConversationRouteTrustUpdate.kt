/*
 * Sends the request to mark a direct chat as trusted, then reports the outcome through shared UI
 * state. A success sets the confirmation notice. A failure restores the earlier trust value in
 * both the local state and the resolved chat, then shows the parsed error.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.network.ApiErrorParser
import kotlinx.coroutines.CoroutineScope

private class StandardChatConversationRouteTrustUpdate(
  private val onDmTrustStateChanged: suspend (Int, String) -> Unit,
  private val activeChat: GroupDto,
  private val localNoticeMessage: MutableState<String>,
  private val previousState: String,
  private val onChatResolved: (GroupDto) -> Unit,
  private val localDmTrustState: MutableState<String>,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
      // runCatching catches every Throwable, including CancellationException, so a cancelled
      // request also rolls back.
      val result = runCatching { onDmTrustStateChanged(activeChat.id, "TRUSTED") }
      result.onSuccess { localNoticeMessage.value = ChatsL10n.trustEnabled() }
      result.onFailure { error ->
        // Roll back the optimistic trust state and report the error
        localDmTrustState.value = previousState
        // Passing a copy with the old trust value keeps the resolved chat in step with the
        // restored local state.
        onChatResolved(activeChat.copy(dmTrustState = previousState))
        localNoticeMessage.value = ApiErrorParser.toMessage(error)
      }
  }
}
