/*
 * Holds one media payload of a call, tagged with its room, call and kind, plus an optional epoch.
 */
package com.melrarix.app.core.network

data class AnonCallMediaFrame(
    val roomId: String,
    val callId: String,
    val kind: String,
    val epoch: Int? = null,
    val data: ByteArray
)
