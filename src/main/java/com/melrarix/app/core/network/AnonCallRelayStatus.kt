/*
 * Carries a call's relay state: the preferred and effective routes, the phase, and an optional
 * relay URL and message.
 */
package com.melrarix.app.core.network

data class AnonCallRelayStatus(
    val roomId: String,
    val callId: String,
    val preferredRoute: String,
    val effectiveRoute: String,
    val phase: String,
    val relayUrl: String? = null,
    val message: String? = null
)
