/*
 * Toggles the user's copy and screenshot protection for a chat through the API and turns the
 * result into a localized notice. The request inverts the local flag, but the flag is then set
 * from the server's reply.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.UpdateGroupContentProtectionRequest
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun contentProtectionUpdateAction(
    dmContentProtectionEnabled: MutableState<Boolean>,
    container: AppContainer,
    activeChat: GroupDto,
    dmPeerContentProtectionEnabled: MutableState<Boolean>,
    localNoticeMessage: MutableState<String?>,
) {
    // Example: a local false requests true, and the local flag stays unchanged until the request
    // succeeds.
    val nextValue = !dmContentProtectionEnabled.value
    // Any exception from the request is caught and shown as a parsed error message instead of
    // propagating.
    runCatching {
        container.api.updateGroupContentProtection(
            activeChat.id,
            UpdateGroupContentProtectionRequest(nextValue)
        )
    }.onSuccess { response ->
        dmContentProtectionEnabled.value = response.contentProtectionEnabled
        // The combined case must be tested first; if protection ends up off, the notice is cleared
        // to null whatever the peer's flag is.
        localNoticeMessage.value = when {
            dmContentProtectionEnabled.value &&
                dmPeerContentProtectionEnabled.value ->
                ChatsL10n.choose(
                    "Вы и собеседник ввели запрет на копирование и скриншоты в данном чате.",
                    "Both you and the other person enabled copy and screenshot protection in this chat."
                )
            dmContentProtectionEnabled.value ->
                ChatsL10n.choose(
                    "Вы ввели в данном чате запрет на копирование и скриншоты ваших сообщений.",
                    "You enabled copy and screenshot protection for your messages in this chat."
                )
            else -> null
        }
    }.onFailure { error ->
        localNoticeMessage.value = ApiErrorParser.toMessage(error)
    }
}
