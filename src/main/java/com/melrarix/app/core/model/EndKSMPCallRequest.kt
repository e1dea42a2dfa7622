/*
 * Carries a single optional reason string, which defaults to null when omitted.
 */
package com.melrarix.app.core.model

data class EndKSMPCallRequest(
  val reason: String? = null,
)
