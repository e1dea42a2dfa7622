/*
 * Email change reply: pendingEmail is required, while sent and ttlMinutes may be null.
 */
package com.melrarix.app.core.model

data class RequestEmailChangeResponse(
    val pendingEmail: String,
    val sent: Boolean? = null,
    val ttlMinutes: Int? = null,
)
