/*
 * Sends a handshake code as a phone contact request and shows the outcome as a notice, keeping the
 * sending flag raised for the whole request.
 */
package com.melrarix.app.ui.findme

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CreatePhoneContactRequest
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun submitPhoneContactCode(
    container: AppContainer,
    code: String,
    onCloudChatCreated: (() -> Unit)?,
    isSendingRequest: MutableState<Boolean>,
    noticeMessage: MutableState<String?>,
    manualCodeInput: MutableState<String>
) {
    isSendingRequest.value = true
    try {
        val response = container.api.createPhoneContactRequest(
            CreatePhoneContactRequest(handshakeCode = code)
        )
        // A non-null groupId means a chat was created, so the optional callback runs and the
        // notice reports a created chat. Otherwise the notice says only that a request was sent.
        if (response.groupId != null) onCloudChatCreated?.invoke()
        noticeMessage.value = if (response.groupId != null) {
            FindMeL10n.chatCreated()
        } else {
            FindMeL10n.requestSent()
        }
        manualCodeInput.value = ""
    } catch (error: Throwable) {
        // Any failure becomes a parsed error notice, and the manual code input is left unchanged.
        noticeMessage.value = ApiErrorParser.toMessage(error)
    } finally {
        isSendingRequest.value = false
    }
}
