/*
 * One page of comments, with an empty item list and a null next cursor as defaults.
 */
package com.melrarix.app.core.model

data class CommentsPageResponse(
    val items: List<MediaCommentDto> = emptyList(),
    val nextCursor: CommentCursorDto? = null
)
