/*
 * Leaves the active chat on the server, then closes the attachments panel and navigates back; any
 * failure stays on this screen as a parsed error notice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.network.ApiErrorParser

suspend fun leaveChatAndGoBack(
    container: AppContainer,
    activeChat: GroupDto,
    onBack: () -> Unit,
    showAttachments: MutableState<Boolean>,
    localNoticeMessage: MutableState<String?>
) {
    // runCatching catches every Throwable, so no error escapes this suspend call.
    runCatching { container.api.leaveGroup(activeChat.id) }
        .onSuccess {
            showAttachments.value = false
            onBack()
        }
        .onFailure { error ->
            localNoticeMessage.value = ApiErrorParser.toMessage(error)
        }
}
