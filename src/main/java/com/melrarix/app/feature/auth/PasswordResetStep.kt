/*
 * Enum with the two password reset steps, REQUEST and CONFIRM.
 */
package com.melrarix.app.feature.auth

internal enum class PasswordResetStep {
    REQUEST,
    CONFIRM
}
