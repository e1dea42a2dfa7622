/*
 * Signals that a user started or stopped typing in a group.
 */
package com.melrarix.app.core.network

data class SocketTypingEvent(
    val groupId: Int,
    val userId: Int,
    val isStart: Boolean,
)
