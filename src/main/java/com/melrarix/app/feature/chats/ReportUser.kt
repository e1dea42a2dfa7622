/*
 * Reports the chat peer as abusive, with no extra detail, and shows either a localized thanks or a
 * parsed error as a notice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ReportUserRequest
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun reportUser(
    container: AppContainer,
    peerId: Int?,
    localNoticeMessage: MutableState<String>
) {
    runCatching {
        container.api.reportUser(
            peerId!!,
            ReportUserRequest(
                "abusive_user",
                null
            )
        )
    }.onSuccess {
        localNoticeMessage.value = ChatsL10n.choose("Спасибо! Жалоба отправлена.", "Thanks! The report has been sent.")
    }.exceptionOrNull()?.let {
        localNoticeMessage.value = ApiErrorParser.toMessage(it)
    }
}
