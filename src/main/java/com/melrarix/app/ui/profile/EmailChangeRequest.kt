/*
 * Starts an email change by sending the trimmed draft address to the API; on success it stores the
 * pending address returned and moves the flow to the confirmation stage.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UpdateEmailRequest

internal suspend fun requestEmailChange(
    isWorking: androidx.compose.runtime.MutableState<Boolean>,
    errorText: androidx.compose.runtime.MutableState<String?>,
    successText: androidx.compose.runtime.MutableState<String?>,
    container: AppContainer,
    draftEmail: androidx.compose.runtime.MutableState<String>,
    pendingEmail: androidx.compose.runtime.MutableState<String?>,
    stage: androidx.compose.runtime.MutableState<AccountEmailStage>
) {
    isWorking.value = true
    // Both messages are reset before the call so that text from an earlier attempt is not shown
    // next to this attempt's result.
    errorText.value = null
    successText.value = null
    runCatching { container.api.requestEmailChange(UpdateEmailRequest(draftEmail.value.trim())) }.onSuccess {
        pendingEmail.value = it.pendingEmail
        stage.value = AccountEmailStage.Confirm
        successText.value = t("Код отправлен на новый email.", "Code sent to the new email.")
    }.onFailure {
        errorText.value = it.message ?: t("Не удалось отправить код.", "Failed to send code.")
    }
    // Runs after either outcome, so the busy flag clears on success and failure alike.
    isWorking.value = false
}
