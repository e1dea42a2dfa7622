/*
 * Wraps a call to loadFeed in a suspend object that callers invoke with no arguments. It captures
 * the Compose state holders, the container, the current user and the context that loadFeed needs.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FeedCursorDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.UserDto

internal class FeedLoadAction(
    private val isLoading: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val nextCursor: MutableState<FeedCursorDto?>,
    private val container: AppContainer,
    private val items: MutableState<List<ProfileMediaItemDto>>,
    private val errorMessage: MutableState<String?>,
    private val currentUser: UserDto?,
    private val hydratedOwnerIds: MutableState<Set<Int>>,
    private val followedOwnerIds: MutableState<Set<Int>>,
    private val context: Context
) {
    suspend operator fun invoke() {
        // Passes every captured holder in constructor order, with a fixed false as the last
        // argument. loadFeed gets the same MutableState instances, so anything it writes to them
        // is what the UI state holds.
        loadFeed(
            isLoading,
            isLoadingMore,
            nextCursor,
            container,
            items,
            errorMessage,
            currentUser,
            hydratedOwnerIds,
            followedOwnerIds,
            context,
            false
        )
    }
}
