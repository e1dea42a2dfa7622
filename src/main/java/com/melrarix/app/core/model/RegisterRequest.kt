/*
 * Registration payload: email and password, plus optional referral and username claim codes.
 */
package com.melrarix.app.core.model

data class RegisterRequest(
    val email: String,
    val password: String,
    val referralCode: String? = null,
    val usernameClaimCode: String? = null
)
