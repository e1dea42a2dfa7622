/*
 * Carries the accept-or-decline answer to a call sponsor request.
 */
package com.melrarix.app.core.calls

data class KSMPCallBillingSponsorResponseEvent(
    val callId: String,
    val from: Int? = null,
    val to: Int? = null,
    val accept: Boolean,
)
