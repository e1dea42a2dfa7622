/*
 * Pairs a device verification token with a code, and neither field may be null.
 */
package com.melrarix.app.core.model

data class DeviceConfirmRequest(
  val deviceVerificationToken: String,
  val code: String,
)
