/*
 * Suspending handler that asks the API for a fresh email-change code. It reports the result
 * through the caller's message states and leaves the stage and inputs unchanged.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer

internal suspend fun ResendEmailChangeCode(
    container: AppContainer,
    isWorking: MutableState<Boolean>,
    errorText: MutableState<String?>,
    successText: MutableState<String?>,
    pendingEmail: MutableState<String?>,
    draftEmail: MutableState<String>
) {
    isWorking.value = true
    errorText.value = null
    successText.value = null
    runCatching {
        // The address is chosen by the same rule as confirmation: the pending email first,
        // otherwise the trimmed draft.
        container.api.requestEmailChange(com.melrarix.app.core.model.UpdateEmailRequest(email = pendingEmail.value ?: draftEmail.value.trim()))
    }.onSuccess {
        successText.value = t("Новый код отправлен.", "A new code was sent.")
    }.onFailure { throwable ->
        errorText.value = throwable.message ?: t("Не удалось отправить код повторно.", "Failed to resend code.")
    }
    // This is cleared after either outcome, so a failed send never leaves isWorking true.
    isWorking.value = false
}
