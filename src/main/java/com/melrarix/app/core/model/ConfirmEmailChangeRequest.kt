/*
 * Pairs an email with a code; only code has no default and must be supplied.
 */
package com.melrarix.app.core.model

data class ConfirmEmailChangeRequest(
    val email: String = "",
    val code: String
)
