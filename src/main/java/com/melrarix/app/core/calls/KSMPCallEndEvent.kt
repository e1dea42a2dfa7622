/*
 * Marks a call's end, with optional integer by and reason text.
 */
package com.melrarix.app.core.calls

data class KSMPCallEndEvent(
    val callId: String,
    val by: Int? = null,
    val reason: String? = null,
)
