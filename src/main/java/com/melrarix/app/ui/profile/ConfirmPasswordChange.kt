/*
 * Suspending handler that sends a password-change code and the new password to the API. On
 * success, it clears the entered values and resets the password stage to Idle. On failure, it only
 * sets the error text and keeps the inputs so the user can retry.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer

internal suspend fun ConfirmPasswordChange(
    container: AppContainer,
    isWorking: MutableState<Boolean>,
    errorText: MutableState<String?>,
    successText: MutableState<String?>,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    stage: MutableState<com.melrarix.app.ui.profile.AccountPasswordStage>
) {
    isWorking.value = true
    errorText.value = null
    successText.value = null
    runCatching {
        // Only the code is trimmed, and the new password is sent exactly as typed. confirmPassword
        // is not sent, and this function never compares it with newPassword.
        container.api.confirmPasswordChange(com.melrarix.app.core.model.PasswordChangeConfirmRequest(code = code.value.trim(), newPassword = newPassword.value))
    }.onSuccess {
        successText.value = t("Пароль изменён.", "Password changed.")
        // The code and both password fields are cleared only on success, so no secret stays in
        // state afterwards.
        code.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        stage.value = com.melrarix.app.ui.profile.AccountPasswordStage.Idle
    }.onFailure { throwable ->
        errorText.value = throwable.message ?: t("Не удалось сменить пароль.", "Failed to change password.")
    }
    // This is reset whatever the outcome, because runCatching captures any exception.
    isWorking.value = false
}
