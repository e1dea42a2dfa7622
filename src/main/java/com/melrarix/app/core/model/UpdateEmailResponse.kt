package com.melrarix.app.core.model

/**
 * The address the account now has, after the change code was confirmed.
 */
data class UpdateEmailResponse(
    val email: String
)
