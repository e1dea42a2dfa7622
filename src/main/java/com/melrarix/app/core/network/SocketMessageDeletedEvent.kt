/*
 * Carries the group id and message id that identify one message.
 */
package com.melrarix.app.core.network

data class SocketMessageDeletedEvent(
    val groupId: Int,
    val messageId: Int
)
