/*
 * Pairs a required call id with the callee's public key, both as strings.
 */
package com.melrarix.app.core.model

data class AcceptKSMPCallE2ERequest(
    val callId: String,
    val calleePubKey: String,
)
