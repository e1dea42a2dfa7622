package com.melrarix.app.core.model

/**
 * One authenticator code, used both to confirm 2FA setup and to disable 2FA.
 */
data class TwoFactorCodeRequest(
    val code: String
)
