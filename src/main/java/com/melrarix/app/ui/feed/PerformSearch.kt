package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FeedCursorDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Runs the search for the query as it stands: users (each with their stats) and the first page of
 * videos. A blank query clears the results and loads the Top list if it is still empty. A failed
 * call leaves that side of the results empty.
 */
internal suspend fun performSearch(
    query: MutableState<String>,
    userResults: MutableState<List<FeedSearchUserResult>>,
    videoResults: MutableState<List<ProfileMediaItemDto>>,
    videoCursor: MutableState<FeedCursorDto?>,
    lastSearchTerm: MutableState<String>,
    topItems: MutableState<List<ProfileMediaItemDto>>,
    isLoadingTop: MutableState<Boolean>,
    topCursor: MutableState<FeedCursorDto?>,
    container: AppContainer,
) {
    val term = query.value.trim()
    if (term.isEmpty()) {
        userResults.value = emptyList()
        videoResults.value = emptyList()
        videoCursor.value = null
        lastSearchTerm.value = ""
        if (topItems.value.isEmpty()) loadTopFeed(isLoadingTop, topCursor, container, topItems, false)
        return
    }
    coroutineScope {
        val users = async {
            val found = runCatching { container.api.searchUsers(term, limit = 20).users }.getOrDefault(emptyList())
            val stats = found.map { user -> async { fetchUserStats(user, container) } }.awaitAll().toMap()
            found.map { FeedSearchUserResult(it, stats[it.id]) }
        }
        val videos = async { runCatching { container.api.searchMedia(term) }.getOrNull() }
        userResults.value = users.await()
        val page = videos.await()
        videoResults.value = page?.items.orEmpty()
        videoCursor.value = page?.nextCursor
    }
    lastSearchTerm.value = term
    container.mediaCacheStore.warmSearchMedia(videoResults.value)
}
