/*
 * Carries only an email verification token, with no code alongside it.
 */
package com.melrarix.app.core.model

data class EmailResendRequest(
  val emailVerificationToken: String,
)
