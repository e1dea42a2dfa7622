/*
 * Appends the next page of video search results for the trimmed query, skipping ids already
 * listed. isLoadingVideos keeps two of these loads from running together.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FeedCursorDto
import com.melrarix.app.core.model.ProfileMediaItemDto

/** The next page of video results for the query, after videoCursor; nothing when there is none. */
internal suspend fun loadMoreVideos(
    query: MutableState<String>,
    isLoadingVideos: MutableState<Boolean>,
    videoCursor: MutableState<FeedCursorDto?>,
    container: AppContainer,
    videoResults: MutableState<List<ProfileMediaItemDto>>,
) {
    // A null cursor means there is no further page, so the function returns before the query is
    // even checked.
    val cursor = videoCursor.value ?: return
    val term = query.value.trim()
    if (isLoadingVideos.value || term.isEmpty()) return
    isLoadingVideos.value = true
    // A failed request leaves the results and the cursor as they were, and the flag is still
    // cleared afterwards.
    runCatching { container.api.searchMedia(term, cursor.cursorId, cursor.cursorCreatedAt) }
        .onSuccess { page ->
            videoResults.value = videoResults.value + page.items.filter { new -> videoResults.value.none { it.id == new.id } }
            videoCursor.value = page.nextCursor
        }
    isLoadingVideos.value = false
}
