/*
 * Flips copy and screenshot protection for the active chat on the server and reports the new state
 * as a notice, or shows the parsed error on failure.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.UpdateGroupContentProtectionRequest
import com.melrarix.app.core.network.ApiErrorParser

suspend fun toggleContentProtection(
    activeChat: GroupDto,
    container: AppContainer,
    localNoticeMessage: MutableState<String?>
) {
    // Null counts as disabled, so a chat with no setting gets protection turned on.
    val enabled = activeChat.contentProtectionEnabled == true
    runCatching {
        container.api.updateGroupContentProtection(
            activeChat.id,
            UpdateGroupContentProtectionRequest(enabled = !enabled)
        )
    }.onSuccess {
        // The notice follows the requested state, because activeChat is not updated here; for
        // example, enabled false sends true and shows the enabled text.
        localNoticeMessage.value = if (!enabled) {
            ChatsL10n.choose(
                "Запрет на копирование и скриншоты включён.",
                "Copy and screenshot protection enabled."
            )
        } else {
            ChatsL10n.choose(
                "Запрет на копирование и скриншоты отключён.",
                "Copy and screenshot protection disabled."
            )
        }
    }.onFailure { error ->
        localNoticeMessage.value = ApiErrorParser.toMessage(error)
    }
}
