package com.melrarix.app.core.model

/**
 * Asks for a reset code to be mailed to this address.
 */
data class PasswordResetRequest(
    val email: String
)
