/*
 * Carries the ids of messages one user has read, with an optional group.
 */
package com.melrarix.app.core.network

data class SocketMessageReadEvent(
    val messageIds: List<Int>,
    val userId: Int,
    val groupId: Int?,
)
