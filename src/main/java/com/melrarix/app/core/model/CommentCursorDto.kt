/*
 * Pairs a comment id with its creation time to mark a paging position.
 */
package com.melrarix.app.core.model

data class CommentCursorDto(
    val cursorId: Int,
    val cursorCreatedAt: String
)
