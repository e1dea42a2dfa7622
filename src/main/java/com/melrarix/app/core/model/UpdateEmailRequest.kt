package com.melrarix.app.core.model

/**
 * The new address an email change starts with; its code is confirmed by ConfirmEmailChangeRequest.
 */
data class UpdateEmailRequest(
    val email: String
)
