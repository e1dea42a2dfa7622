/*
 * Request body listing the integer ids of the messages to mark as read.
 */
package com.melrarix.app.core.model

data class MarkMessagesReadRequest(
    val messageIds: List<Int>,
)
