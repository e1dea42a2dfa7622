/*
 * Pairs an email verification token with a code, and neither field may be null.
 */
package com.melrarix.app.core.model

data class EmailVerifyRequest(
  val emailVerificationToken: String,
  val code: String,
)
