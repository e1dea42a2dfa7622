/*
 * Waits 300 milliseconds and then runs performSearch with all the search and top-feed state
 * holders it received, so a search begins only after that pause.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FeedCursorDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import kotlinx.coroutines.delay

internal suspend fun feedSearchDebouncedSearch(
    query: MutableState<String>,
    userResults: MutableState<List<FeedSearchUserResult>>,
    videoResults: MutableState<List<ProfileMediaItemDto>>,
    videoCursor: MutableState<FeedCursorDto?>,
    lastSearchTerm: MutableState<String>,
    topItems: MutableState<List<ProfileMediaItemDto>>,
    isLoadingTop: MutableState<Boolean>,
    topCursor: MutableState<FeedCursorDto?>,
    container: AppContainer
) {
    // delay is cancellable, so if the calling coroutine is cancelled within these 300 ms,
    // performSearch is never reached and no state holder is touched.
    delay(300) // debounce
    performSearch(query, userResults, videoResults, videoCursor, lastSearchTerm, topItems, isLoadingTop,
        topCursor, container)
}
