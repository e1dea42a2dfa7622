/*
 * Requests a password-change code; success moves stage to CodeSent and sets a success message,
 * while failure leaves stage unchanged and sets an error message.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer

suspend fun sendPasswordChangeCode(
    isWorking: MutableState<Boolean>,
    errorText: MutableState<String?>,
    successText: MutableState<String?>,
    container: AppContainer,
    stage: MutableState<AccountPasswordStage>
) {
    // Resets both messages before the call.
    isWorking.value = true; errorText.value = null; successText.value = null
    runCatching { container.api.requestPasswordChange() }.onSuccess {
        stage.value = AccountPasswordStage.CodeSent
        successText.value =
            t("Код отправлен на email.", "Code sent to email.")
    }.onFailure { errorText.value = it.message
        ?: t("Не удалось отправить код.", "Failed to send code.") }
    // Reached after either outcome, since runCatching absorbs the failure.
    isWorking.value = false
}
