package com.melrarix.app.core.model

/**
 * Email and password sign-in; both are required.
 */
data class LoginRequest(
    val email: String,
    val password: String
)
