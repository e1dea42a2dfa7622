/*
 * Invite contents that encrypt serializes and decrypt returns after validation.
 */
package com.melrarix.app.core.whisper

data class TokenE2EInvitePayload(
  val v: Int = 1,
  val rid: String,
  val secret: String,
  val mode: String = "BUFFERED"
)
