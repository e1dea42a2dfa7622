/*
 * Sends the requested handshake auto-accept setting to the server, applies the value the server
 * returns, then refreshes the current user. A busy flag brackets the work, and any failure becomes
 * a notice.
 */
package com.melrarix.app.ui.findme

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UpdateHandshakeAutoAcceptRequest
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun updateAutoAccept(
    container: AppContainer,
    next: Boolean,
    isUpdatingAutoAccept: MutableState<Boolean>,
    autoAccept: MutableState<Boolean>,
    onRefreshUser: () -> Unit,
    currentUser: MutableState<UserDto?>,
    handshakeCode: MutableState<String>,
    noticeMessage: MutableState<String?>,
) {
    isUpdatingAutoAccept.value = true
    try {
        val result = container.api.updateHandshakeAutoAccept(UpdateHandshakeAutoAcceptRequest(next))
        // Uses the server's returned value rather than next, so the toggle shows what was stored.
        autoAccept.value = result.autoAcceptHandshakeRequests
        // Runs only after the update succeeds, and an exception from the refresh is also caught
        // below.
        refreshMe(
            container = container,
            onRefreshUser = onRefreshUser,
            currentUser = currentUser,
            handshakeCode = handshakeCode,
            autoAccept = autoAccept,
        )
    } catch (error: Throwable) {
        noticeMessage.value = ApiErrorParser.toMessage(error)
    } finally {
        isUpdatingAutoAccept.value = false
    }
}
