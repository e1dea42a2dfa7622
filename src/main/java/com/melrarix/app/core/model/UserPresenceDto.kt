/*
 * Describes one user's online state, keeping lastSeenAt as a raw string.
 */
package com.melrarix.app.core.model

data class UserPresenceDto(
    val userId: Int,
    val isOnline: Boolean,
    val lastSeenAt: String? = null,
    val canShowStatus: Boolean? = null,
)
