/*
 * Pairs a confirmation code with the new password; both fields are required and non-null.
 */
package com.melrarix.app.core.model

data class PasswordChangeConfirmRequest(
    val code: String,
    val newPassword: String
)
