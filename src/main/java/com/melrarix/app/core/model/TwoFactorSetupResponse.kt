/*
 * Two-factor setup result holding the otpauth URL and its secret string.
 */
package com.melrarix.app.core.model

data class TwoFactorSetupResponse(
  val otpauthUrl: String,
  val secret: String
)
