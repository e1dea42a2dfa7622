/*
 * Two-factor login request pairing the token with the entered code, both required.
 */
package com.melrarix.app.core.model

data class TwoFactorLoginRequest(
  val twoFactorToken: String,
  val code: String
)
