/*
 * Reports whether two-factor is enabled as a required flag with no default.
 */
package com.melrarix.app.core.model

data class TwoFactorStatusResponse(
  val twoFactorEnabled: Boolean
)
