/*
 * Sends a follow or unfollow request for one profile, merges the returned following flag into the
 * shown stats, then refetches them. The caller owns the three Compose states: loading stays true
 * for the whole call and is cleared in finally, and a failed request becomes a notice.
 */
package com.melrarix.app.ui.notifications

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState
import com.melrarix.app.core.network.ApiErrorParser

suspend fun toggleProfileFollow(
    targetFollowing: Boolean,
    container: AppContainer,
    targetId: Int,
    profileFollowLoading: MutableState<Boolean>,
    profileStats: MutableState<UserStatsResponse?>,
    profileNotice: MutableState<String?>
) {
    profileFollowLoading.value = true
    try {
        val response = if (targetFollowing) {
            container.api.followUser(targetId)
        } else {
            container.api.unfollowUser(targetId)
        }
        // If no stats are loaded yet, the flag is merged into a default UserStatsResponse.
        profileStats.value = mergeFollowingState(
            profileStats.value ?: UserStatsResponse(),
            response.following
        )
        // A failed refetch is ignored, and a fresh result whose isFollowing disagrees with the
        // request's answer is dropped, so it cannot undo the toggle.
        runCatching { container.api.userStats(targetId) }
            .onSuccess { fresh ->
                if (fresh.isFollowing == response.following) profileStats.value = fresh
            }
    } catch (e: Throwable) {
        profileNotice.value = ApiErrorParser.toMessage(e)
    } finally {
        profileFollowLoading.value = false
    }
}
