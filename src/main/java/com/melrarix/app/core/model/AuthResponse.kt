/*
 * Auth reply with an optional token, message and user, plus a flag and token pair for each of
 * three verification checks, all nullable.
 */
package com.melrarix.app.core.model

data class AuthResponse(
    val token: String? = null,
    val message: String? = null,
    val user: UserDto? = null,
    val requiresTwoFactor: Boolean? = null,
    val twoFactorToken: String? = null,
    val requiresEmailVerification: Boolean? = null,
    val emailVerificationToken: String? = null,
    val requiresDeviceVerification: Boolean? = null,
    val deviceVerificationToken: String? = null,
)
