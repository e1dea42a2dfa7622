/*
 * Reports whether a user is online, with an optional last-seen string.
 */
package com.melrarix.app.core.network

data class SocketPresenceEvent(
    val userId: Int,
    val isOnline: Boolean,
    val lastSeenAt: String? = null,
)
