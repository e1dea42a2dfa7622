/*
 * Creates a protected token chat for the signed-in user from a pending code. It keeps the
 * processing flag raised while the call runs and clears the manual code input only after the call
 * returns.
 */
package com.melrarix.app.ui.findme

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto

internal suspend fun createProtectedChatFromPendingCode(
    container: AppContainer,
    pendingCode: String,
    modeChoice: WhisperCreateMode,
    isProcessingProtectedChat: MutableState<Boolean>,
    currentUser: MutableState<UserDto?>,
    noticeMessage: MutableState<String?>,
    manualCodeInput: MutableState<String>,
) {
    isProcessingProtectedChat.value = true
    try {
        createProtectedTokenChat(
            container,
            checkNotNull(currentUser.value).id,
            pendingCode,
            null,
            modeChoice.deliveryMode
        ) { noticeMessage.value = it }
        manualCodeInput.value = ""
    } finally {
        isProcessingProtectedChat.value = false
    }
}
