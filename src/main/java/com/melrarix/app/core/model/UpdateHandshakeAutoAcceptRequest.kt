/*
 * Holds one required Boolean, enabled, for the handshake auto-accept setting.
 */
package com.melrarix.app.core.model

data class UpdateHandshakeAutoAcceptRequest(
    val enabled: Boolean
)
