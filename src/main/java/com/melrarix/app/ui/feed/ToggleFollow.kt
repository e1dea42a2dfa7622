package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState

/**
 * Follows or unfollows a search result's user, by the follow state its stats hold; the row takes
 * the server's answer and the screen hears it through onFollowStateChanged. One's own row has no
 * follow; a failed call changes nothing.
 */
internal suspend fun toggleFollow(
    currentUser: UserDto,
    container: AppContainer,
    onFollowStateChanged: (Int, Boolean) -> Unit,
    userResults: MutableState<List<FeedSearchUserResult>>,
    result: FeedSearchUserResult,
) {
    val userId = result.user.id
    if (userId == currentUser.id) return
    val wasFollowing = result.stats?.isFollowing == true
    val response = runCatching {
        if (wasFollowing) container.api.unfollowUser(userId) else container.api.followUser(userId)
    }.getOrNull() ?: return
    userResults.value = userResults.value.map { candidate ->
        if (candidate.user.id == userId) {
            candidate.copy(stats = mergeFollowingState(candidate.stats ?: UserStatsResponse(), response.following))
        } else {
            candidate
        }
    }
    onFollowStateChanged(userId, response.following)
}
