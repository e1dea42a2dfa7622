/*
 * Carries a single optional handshake code, null when none is given.
 */
package com.melrarix.app.core.model

data class HandshakeCodeResponse(
    val code: String? = null
)
