/*
 * Carries a single required public key string in a publish request.
 */
package com.melrarix.app.core.model

data class PublishWhisperBootstrapKeyRequest(
  val publicKey: String
)
