package com.melrarix.app.ui.findme

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto

/**
 * Re-reads the signed-in user, so the screen's code and auto-accept switch show what the server
 * holds, and lets the session refresh its own copy too.
 */
internal suspend fun refreshMe(
    container: AppContainer,
    onRefreshUser: () -> Unit,
    currentUser: MutableState<UserDto?>,
    handshakeCode: MutableState<String>,
    autoAccept: MutableState<Boolean>,
) {
    val me = container.api.me().user
    currentUser.value = me
    me.handshakeCode?.let { handshakeCode.value = it }
    autoAccept.value = me.autoAcceptHandshakeRequests == true
    onRefreshUser()
}
