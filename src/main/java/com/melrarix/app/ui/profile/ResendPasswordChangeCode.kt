/*
 * Requests another password-change code and reports the outcome through the error and success
 * state holders, raising isWorking while the call runs.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer

suspend fun resendPasswordChangeCode(
    isWorking: MutableState<Boolean>,
    errorText: MutableState<String?>,
    successText: MutableState<String?>,
    container: AppContainer
) {
    // Clears old messages so only this attempt's result shows.
    isWorking.value = true; errorText.value = null; successText.value = null
    runCatching { container.api.requestPasswordChange() }.onSuccess {
        successText.value =
            t("Новый код отправлен.", "A new code was sent.")
    }.onFailure {
        errorText.value = it.message
            ?: t("Не удалось отправить код повторно.", "Failed to resend code.")
    }
    isWorking.value = false
}
