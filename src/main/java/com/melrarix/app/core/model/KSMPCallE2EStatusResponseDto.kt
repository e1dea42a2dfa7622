/*
 * Call status reply: callId is required, while ready, calleePubKey and status may be null.
 */
package com.melrarix.app.core.model

data class KSMPCallE2EStatusResponseDto(
    val callId: String,
    val ready: Boolean? = null,
    val calleePubKey: String? = null,
    val status: String? = null,
)
