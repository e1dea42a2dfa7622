/*
 * Pairs a call id with the callee's public key string.
 */
package com.melrarix.app.core.calls

data class KSMPCallE2EAcceptEvent(
    val callId: String,
    val calleePubKey: String,
)
