/*
 * Starts the remote whisper bootstrap for a chat and the current user, then sets the notice to a
 * sent message, or to a failure message if that call throws.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

private suspend fun remoteWhisperSendAction(
    container: AppContainer,
    dto: GroupDto,
    currentUserId: Int,
    localNoticeMessage: MutableState<String?>,
) {
    runCatching {
        container.remoteWhisperBootstrapManager.startRemoteWhisperBootstrap(dto, currentUserId)
    }.onSuccess {
        localNoticeMessage.value = ChatScreenL10n.whisperRemoteSent()
    }.onFailure {
        localNoticeMessage.value = ChatScreenL10n.whisperRemoteSendFailed()
    }
}
