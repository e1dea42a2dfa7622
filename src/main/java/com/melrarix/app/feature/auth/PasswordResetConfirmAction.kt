/*
 * Trims email and code but passes the password as typed to the suspend callback. Only on a true
 * result does it close the dialog, reset the step to REQUEST, blank the code and both password
 * fields, and drop focus and keyboard.
 */
package com.melrarix.app.feature.auth

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun runPasswordResetConfirm(
    onPasswordResetConfirm: suspend (String, String, String) -> Boolean,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    resetEmail: MutableState<String>,
    resetCode: MutableState<String>,
    resetNewPassword: MutableState<String>,
    showPasswordResetDialog: MutableState<Boolean>,
    passwordResetStep: MutableState<PasswordResetStep>,
    resetRepeatPassword: MutableState<String>
) {
    val normalizedEmail = resetEmail.value.trim()
    val normalizedCode = resetCode.value.trim()
    val normalizedPassword = resetNewPassword.value
    val success = onPasswordResetConfirm(
        normalizedEmail,
        normalizedCode,
        normalizedPassword
    )
    if (success) {
        showPasswordResetDialog.value = false
        passwordResetStep.value = PasswordResetStep.REQUEST
        // The email is left intact. On failure every field stays as entered for correction.
        resetCode.value = ""
        resetNewPassword.value = ""
        resetRepeatPassword.value = ""
        focusManager.clearFocus(force = true)
        keyboard?.hide()
    }
}
