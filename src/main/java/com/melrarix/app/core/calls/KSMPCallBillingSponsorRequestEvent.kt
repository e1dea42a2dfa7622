/*
 * Carries a sponsor request for one call, with optional integer from/to.
 */
package com.melrarix.app.core.calls

data class KSMPCallBillingSponsorRequestEvent(
    val callId: String,
    val from: Int? = null,
    val to: Int? = null,
)
