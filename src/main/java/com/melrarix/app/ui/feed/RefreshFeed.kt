/*
 * Reloads the feed from its start by delegating to loadFeed with reset set to true.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FeedCursorDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.UserDto

import android.content.Context

/**
 * Every argument is passed through unchanged under the same name and only reset is fixed, so how
 * the cursor, items and owner-id sets respond to a reset is decided inside loadFeed.
 */
suspend fun refreshFeed(
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    nextCursor: MutableState<FeedCursorDto?>,
    container: AppContainer,
    items: MutableState<List<ProfileMediaItemDto>>,
    errorMessage: MutableState<String?>,
    currentUser: UserDto?,
    hydratedOwnerIds: MutableState<Set<Int>>,
    followedOwnerIds: MutableState<Set<Int>>,
    context: Context
) = loadFeed(
    isLoading = isLoading,
    isLoadingMore = isLoadingMore,
    nextCursor = nextCursor,
    container = container,
    items = items,
    errorMessage = errorMessage,
    currentUser = currentUser,
    hydratedOwnerIds = hydratedOwnerIds,
    followedOwnerIds = followedOwnerIds,
    context = context,
    reset = true
)
