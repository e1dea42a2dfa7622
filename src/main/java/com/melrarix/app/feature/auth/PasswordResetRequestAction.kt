/*
 * Passes the untrimmed email to the callback and advances to CONFIRM only on true; failure leaves
 * the step unchanged.
 */
package com.melrarix.app.feature.auth

import androidx.compose.runtime.MutableState

internal suspend fun runPasswordResetRequest(
    onPasswordResetRequest: suspend (String) -> Boolean,
    resetEmail: MutableState<String>,
    passwordResetStep: MutableState<PasswordResetStep>
) {
    if (onPasswordResetRequest(resetEmail.value)) {
        passwordResetStep.value = PasswordResetStep.CONFIRM
    }
}
