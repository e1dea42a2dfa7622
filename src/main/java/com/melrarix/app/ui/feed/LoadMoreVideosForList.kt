/*
 * Suspends while loadMoreVideos runs, passing it the query, loading flag, video cursor, container
 * and video result list unchanged and in the same order.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FeedCursorDto
import com.melrarix.app.core.model.ProfileMediaItemDto

internal suspend fun loadMoreVideosForList(
    query: MutableState<String>,
    isLoadingVideos: MutableState<Boolean>,
    videoCursor: MutableState<FeedCursorDto?>,
    container: AppContainer,
    videoResults: MutableState<List<ProfileMediaItemDto>>
) {
    loadMoreVideos(query, isLoadingVideos, videoCursor, container, videoResults)
}
