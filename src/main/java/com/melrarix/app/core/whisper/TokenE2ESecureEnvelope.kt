/*
 * JSON wrapper carrying ciphertext, nonce and sender public key per token.
 */
package com.melrarix.app.core.whisper

internal data class TokenE2ESecureEnvelope(
  val v: Int,
  val alg: String,
  val rid: String,
  val senderPub: String,
  val nonce: String,
  val ct: String,
  val ts: Long?
)
