/*
 * Sends a follow or unfollow request for the target user, writes the server-confirmed follow state
 * into the profile stats, then tries to refresh the full stats. Any error from the request becomes
 * a user notice, and the loading flag is raised for the whole sequence.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun togglePublicProfileFollow(
    targetFollowing: Boolean,
    container: AppContainer,
    targetId: Int,
    publicProfileFollowLoading: MutableState<Boolean>,
    publicProfileStats: MutableState<UserStatsResponse?>,
    localNotice: MutableState<String>,
) {
    publicProfileFollowLoading.value = true
    try {
        val response =
            if (targetFollowing) {
                container.api.followUser(targetId)
            } else {
                container.api.unfollowUser(targetId)
            }
        val confirmedFollowing = response.following
        // If no stats are loaded yet, the confirmed state is merged into a default
        // UserStatsResponse, so the new follow state shows before the refresh runs.
        publicProfileStats.value =
            mergeFollowingState(publicProfileStats.value ?: UserStatsResponse(), confirmedFollowing)

        // Refreshed stats are applied only when they agree with the confirmed follow state.
        runCatching { container.api.userStats(targetId) }.onSuccess { refreshed ->
            if (refreshed.isFollowing == confirmedFollowing) {
                publicProfileStats.value = refreshed
            }
        }
    } catch (t: Throwable) {
        localNotice.value = ApiErrorParser.toMessage(t)
    } finally {
        // The flag is cleared on success and on failure. A failed refresh is absorbed by
        // runCatching, so it never reaches the catch and leaves the merged stats in place.
        publicProfileFollowLoading.value = false
    }
}
