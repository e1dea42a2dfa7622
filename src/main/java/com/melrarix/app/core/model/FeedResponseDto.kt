/*
 * One feed page of media items, empty by default, plus an optional next cursor.
 */
package com.melrarix.app.core.model

data class FeedResponseDto(
    val items: List<ProfileMediaItemDto> = emptyList(),
    val nextCursor: FeedCursorDto? = null
)
