/*
 * Suspending handler that submits an email-change code to the API and, on success, reports the
 * updated user and returns the form to editing. It does all its work by writing into MutableState
 * objects that the caller owns. Failures only set the error text.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto

internal suspend fun ConfirmEmailChange(
    container: AppContainer,
    isWorking: MutableState<Boolean>,
    errorText: MutableState<String?>,
    successText: MutableState<String?>,
    pendingEmail: MutableState<String?>,
    draftEmail: MutableState<String>,
    code: MutableState<String>,
    onUserUpdated: (UserDto) -> Unit,
    user: com.melrarix.app.core.model.UserDto,
    stage: MutableState<com.melrarix.app.ui.profile.AccountEmailStage>
) {
    // Both messages are cleared first, so the UI shows only the result of this attempt.
    isWorking.value = true
    errorText.value = null
    successText.value = null
    runCatching {
        container.api.confirmEmailChange(com.melrarix.app.core.model.ConfirmEmailChangeRequest(email = pendingEmail.value ?: draftEmail.value.trim(), code = code.value.trim()))
    }.onSuccess { updated ->
        onUserUpdated(user.copy(email = updated.email, emailVerified = true))
        successText.value = t("Email обновлён.", "Email updated.")
        pendingEmail.value = null
        // The draft takes the address the server returned. Clearing pendingEmail first means later
        // calls fall back to the draft.
        draftEmail.value = updated.email
        code.value = ""
        stage.value = com.melrarix.app.ui.profile.AccountEmailStage.Edit
    }.onFailure { throwable ->
        errorText.value = throwable.message ?: t("Не удалось подтвердить email.", "Failed to confirm email.")
    }
    // This runs after either branch, because runCatching turns any thrown exception into a
    // failure.
    isWorking.value = false
}
