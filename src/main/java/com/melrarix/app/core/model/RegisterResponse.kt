/*
 * Registration reply data in which each field is nullable and defaults to null.
 */
package com.melrarix.app.core.model

data class RegisterResponse(
    val ok: Boolean? = null,
    val registrationAccepted: Boolean? = null,
    val message: String? = null,
    val user: UserDto? = null,
    val requiresEmailVerification: Boolean? = null,
    val emailVerificationToken: String? = null,
)
