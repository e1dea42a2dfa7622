/*
 * Reports whether a username is available, with an optional reason text.
 */
package com.melrarix.app.core.model

data class UsernameAvailabilityResponse(
    val available: Boolean = false,
    val reason: String? = null,
)
