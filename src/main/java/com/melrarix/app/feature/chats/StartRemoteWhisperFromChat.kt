/*
 * Starts a remote whisper bootstrap for the open chat and current user, then reports the outcome
 * in the local notice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto

private suspend fun startRemoteWhisperFromChat(
    container: AppContainer,
    activeChat: GroupDto,
    currentUserId: Int,
    localNoticeMessage: MutableState<String?>
) {
    // Any thrown error is turned into one generic failure notice. Both outcomes overwrite the
    // previous notice.
    runCatching {
        container.remoteWhisperBootstrapManager.startRemoteWhisperBootstrap(
            activeChat,
            currentUserId
        )
    }
        .onSuccess {
            localNoticeMessage.value = ChatScreenL10n.whisperRemoteSent()
        }
        .onFailure {
            localNoticeMessage.value = ChatScreenL10n.whisperRemoteSendFailed()
        }
}
