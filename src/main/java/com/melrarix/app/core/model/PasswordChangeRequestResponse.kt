/*
 * Reply to a password change request; either field may be null.
 */
package com.melrarix.app.core.model

data class PasswordChangeRequestResponse(
    val sent: Boolean? = null,
    val ttlMinutes: Int? = null
)
