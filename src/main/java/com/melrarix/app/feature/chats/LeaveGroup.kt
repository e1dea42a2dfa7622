/*
 * Asks the server to remove the user from the active group; success hides the attachments panel
 * and navigates back, while failure stays on the screen and shows a parsed error.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun leaveGroup(
container: AppContainer,
activeChat: GroupDto,
onBack: () -> Unit,
showAttachments: MutableState<Boolean>,
localNoticeMessage: MutableState<String>
) {
runCatching {
container.api.leaveGroup(activeChat.id)
}.onSuccess {
showAttachments.value = false
onBack()
}.exceptionOrNull()?.let {
localNoticeMessage.value = ApiErrorParser.toMessage(it)
}
}
