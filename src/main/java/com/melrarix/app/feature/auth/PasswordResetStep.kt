package com.melrarix.app.feature.auth

/**
 * Steps of the reset flow; REQUEST is declared before CONFIRM.
 */
private enum class PasswordResetStep {
    REQUEST,
    CONFIRM
}
