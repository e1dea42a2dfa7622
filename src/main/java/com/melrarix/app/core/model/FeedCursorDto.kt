/*
 * Pairs a cursor id with a creation time, both null when absent.
 */
package com.melrarix.app.core.model

data class FeedCursorDto(
    val cursorId: Int? = null,
    val cursorCreatedAt: String? = null
)
