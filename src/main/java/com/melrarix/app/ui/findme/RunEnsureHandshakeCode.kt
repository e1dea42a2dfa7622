/*
 * Passes every argument unchanged to ensureHandshakeCode. This gives callers a suspend entry point
 * that shares the same state holders for the handshake code, the generation flag, the current
 * user, auto-accept and notices.
 */
package com.melrarix.app.ui.findme

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto

internal suspend fun runEnsureHandshakeCode(
    container: AppContainer,
    handshakeCode: MutableState<String>,
    isGeneratingCode: MutableState<Boolean>,
    onRefreshUser: () -> Unit,
    currentUser: MutableState<UserDto?>,
    autoAccept: MutableState<Boolean>,
    noticeMessage: MutableState<String?>,
) {
    // Awaited inline, so this call completes only when ensureHandshakeCode returns.
    ensureHandshakeCode(
        container = container,
        handshakeCode = handshakeCode,
        isGeneratingCode = isGeneratingCode,
        onRefreshUser = onRefreshUser,
        currentUser = currentUser,
        autoAccept = autoAccept,
        noticeMessage = noticeMessage,
    )
}
