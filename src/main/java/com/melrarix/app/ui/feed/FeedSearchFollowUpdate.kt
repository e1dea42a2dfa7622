/*
 * Sends a follow or unfollow request for the selected public profile, then keeps the cached
 * profile stats and the search results in step with the server's answer. The loading flag is
 * raised for the whole call. The returned following value is merged into the cached stats first.
 * Fresh stats are then fetched and applied only if they agree. Any failure becomes a notice
 * message.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState
import com.melrarix.app.core.network.ApiErrorParser

private suspend fun updateFollowState(
    targetFollowing: Boolean,
    container: AppContainer,
    selectedPublicProfileUserId: Int?,
    onFollowStateChanged: (Int, Boolean) -> Unit,
    publicProfileFollowLoading: MutableState<Boolean>,
    publicProfileStats: MutableState<UserStatsResponse?>,
    userResults: MutableState<List<FeedSearchUserResult>>,
    publicProfileNotice: MutableState<String?>,
) {
    publicProfileFollowLoading.value = true
    try {
        val response = if (targetFollowing) {
            // The !! throws when no profile is selected; the catch below turns that into a notice
            // like any other error.
            container.api.followUser(selectedPublicProfileUserId!!)
        } else {
            container.api.unfollowUser(selectedPublicProfileUserId!!)
        }
        // Falls back to empty default stats when none are cached, so the merge always has a base.
        val mergedStats = mergeFollowingState(
            publicProfileStats.value ?: UserStatsResponse(),
            response.following
        )
        publicProfileStats.value = mergedStats
        userResults.value = userResults.value.map { candidate ->
            if (candidate.user.id == selectedPublicProfileUserId) {
                candidate.copy(stats = mergedStats)
            } else {
                candidate
            }
        }
        onFollowStateChanged(selectedPublicProfileUserId, response.following)
        // Refresh stats from the server; only apply them if they agree with the new follow state
        runCatching {
            container.api.userStats(selectedPublicProfileUserId)
        }.onSuccess { stats ->
            if (stats.isFollowing == response.following) {
                publicProfileStats.value = stats
                userResults.value = userResults.value.map { candidate ->
                    if (candidate.user.id == selectedPublicProfileUserId) {
                        candidate.copy(stats = stats)
                    } else {
                        candidate
                    }
                }
            }
        }
    } catch (error: Throwable) {
        publicProfileNotice.value = ApiErrorParser.toMessage(error)
    } finally {
        publicProfileFollowLoading.value = false
    }
}
