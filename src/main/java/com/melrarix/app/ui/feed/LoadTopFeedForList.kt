/*
 * Forwards the top-feed loading flag, cursor, container and item list to loadTopFeed, always
 * passing false as its final argument.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FeedCursorDto
import com.melrarix.app.core.model.ProfileMediaItemDto

internal suspend fun loadTopFeedForList(
    isLoadingTop: MutableState<Boolean>,
    topCursor: MutableState<FeedCursorDto?>,
    container: AppContainer,
    topItems: MutableState<List<ProfileMediaItemDto>>
) {
    loadTopFeed(isLoadingTop, topCursor, container, topItems, false)
}
