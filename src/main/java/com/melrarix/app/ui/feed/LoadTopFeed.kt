package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FeedCursorDto
import com.melrarix.app.core.model.ProfileMediaItemDto

/**
 * The Top list shown before a query is typed: the explore page, replaced, or with append the page
 * after topCursor added (without repeats). One load at a time; append without a cursor does nothing.
 */
internal suspend fun loadTopFeed(
    isLoadingTop: MutableState<Boolean>,
    topCursor: MutableState<FeedCursorDto?>,
    container: AppContainer,
    topItems: MutableState<List<ProfileMediaItemDto>>,
    append: Boolean,
) {
    if (isLoadingTop.value) return
    val cursor = if (append) topCursor.value ?: return else null
    isLoadingTop.value = true
    runCatching { container.api.explore(cursor?.cursorId, cursor?.cursorCreatedAt) }
        .onSuccess { page ->
            val shown = if (append) topItems.value else emptyList()
            topItems.value = shown + page.items.filter { new -> shown.none { it.id == new.id } }
            topCursor.value = page.nextCursor
            container.mediaCacheStore.warmSearchMedia(page.items)
        }
    isLoadingTop.value = false
}
