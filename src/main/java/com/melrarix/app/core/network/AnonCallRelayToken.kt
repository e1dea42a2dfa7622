package com.melrarix.app.core.network

/**
 * Every field except ok may be null.
 */
internal data class AnonCallRelayToken(
    val ok: Boolean,
    val url: String?,
    val roomId: String?,
    val callId: String?,
    val exp: Int?,
    val deviceId: String?,
    val sig: String?,
    val error: String?
)
