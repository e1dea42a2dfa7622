/*
 * Holds an incoming frame's bytes with its call id, optional kind and optional epoch.
 */
package com.melrarix.app.core.calls

internal data class PendingIncomingVoiceFrame(
    val callId: String,
    val kind: String?,
    val epoch: Int?,
    val data: ByteArray
)
