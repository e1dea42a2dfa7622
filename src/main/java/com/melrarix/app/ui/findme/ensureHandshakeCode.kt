package com.melrarix.app.ui.findme

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser

/**
 * Makes sure this user has a contact code (the token others enter to reach them): the existing
 * one is kept, a new one is made only when there is none. Then the user is re-read. A failure becomes a notice and clears the busy flag.
 */
internal suspend fun ensureHandshakeCode(
    container: AppContainer,
    handshakeCode: MutableState<String>,
    isGeneratingCode: MutableState<Boolean>,
    onRefreshUser: () -> Unit,
    currentUser: MutableState<UserDto?>,
    autoAccept: MutableState<Boolean>,
    noticeMessage: MutableState<String?>,
) {
    isGeneratingCode.value = true
    try {
        (container.api.handshakeCode().code ?: container.api.createHandshakeCode().code)?.let { handshakeCode.value = it }
        refreshMe(container, onRefreshUser, currentUser, handshakeCode, autoAccept)
    } catch (error: Throwable) {
        noticeMessage.value = ApiErrorParser.toMessage(error)
    } finally {
        isGeneratingCode.value = false
    }
}
