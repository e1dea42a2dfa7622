/*
 * Request body carrying one field, handshakeCode, which cannot be null.
 */
package com.melrarix.app.core.model

data class ResolvePhoneContactTargetRequest(
    val handshakeCode: String,
)
