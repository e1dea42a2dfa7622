/*
 * Loads feed pages into items, then learns the follow state of owners not yet looked up. busy is
 * the flag for the kind of load running, so a reset and a load-more can overlap, but two loads of
 * the same kind cannot. The owner lookups run after busy is cleared, even when the page call
 * failed.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FeedCursorDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser

/**
 * Loads the first feed page (reset) or the page after nextCursor, then looks up, once per owner,
 * whether the current user follows them: the Following tab shows only followed owners' videos.
 */
internal suspend fun loadFeed(
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    nextCursor: MutableState<FeedCursorDto?>,
    container: AppContainer,
    items: MutableState<List<ProfileMediaItemDto>>,
    errorMessage: MutableState<String?>,
    currentUser: UserDto?,
    hydratedOwnerIds: MutableState<Set<Int>>,
    followedOwnerIds: MutableState<Set<Int>>,
    context: Context,
    reset: Boolean,
) {
    val busy = if (reset) isLoading else isLoadingMore
    // A load-more with no cursor means the end of the feed was reached, so it returns without
    // touching any state.
    if (busy.value || (!reset && nextCursor.value == null)) return
    busy.value = true
    val cursor = if (reset) null else nextCursor.value
    runCatching { container.api.feed(cursor?.cursorId, cursor?.cursorCreatedAt, 1) }
        .onSuccess { page ->
            errorMessage.value = null
            // Appending skips ids already present: items [1, 2] plus page [2, 3] give [1, 2, 3].
            items.value = if (reset) page.items else items.value + page.items.filter { new -> items.value.none { it.id == new.id } }
            nextCursor.value = page.nextCursor
        }
        .onFailure { errorMessage.value = ApiErrorParser.toMessage(it) }
    busy.value = false
    // Owners are taken from all loaded items and deduplicated, leaving out the current user and
    // any owner already looked up.
    val ownerIds = items.value.map { it.owner.id }.distinct()
        .filter { it != currentUser?.id && it !in hydratedOwnerIds.value }
    for (ownerId in ownerIds) {
        val (id, stats) = OwnerStatsLoader(ownerId, container)()
        // A failed lookup is not added to hydratedOwnerIds, so that owner is tried again on the
        // next load.
        if (stats == null) continue
        hydratedOwnerIds.value = hydratedOwnerIds.value + id
        if (stats.isFollowing == true) followedOwnerIds.value = followedOwnerIds.value + id
    }
}
