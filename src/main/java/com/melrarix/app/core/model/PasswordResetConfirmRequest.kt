/*
 * Carries an email, a code and a new password, all as non-null strings.
 */
package com.melrarix.app.core.model

data class PasswordResetConfirmRequest(
    val email: String,
    val code: String,
    val newPassword: String
)
