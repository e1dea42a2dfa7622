/*
 * Reports the handshake auto-accept setting, which reads false when not given.
 */
package com.melrarix.app.core.model

data class UpdateHandshakeAutoAcceptResponse(
    val autoAcceptHandshakeRequests: Boolean = false
)
