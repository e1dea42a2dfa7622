/*
 * Carries an optional success flag and message ids, which default to an empty list.
 */
package com.melrarix.app.core.model

data class MarkMessagesReadResponse(
    val ok: Boolean? = null,
    val messageIds: List<Int> = emptyList()
)
