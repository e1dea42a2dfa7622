/*
 * Relay message for one room; the optional fields are null when the sender leaves them out.
 */
package com.melrarix.app.core.network

data class AnonRelayEnvelope(
    val roomId: String,
    val channel: String,
    val type: String,
    val sender: String,
    val counter: Int? = null,
    val ratchetPub: String? = null,
    val payload: String? = null,
    val messageCryptoVersion: Int? = null
)
