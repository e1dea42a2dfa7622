/*
 * Follows or unfollows a user from the nearby view and writes the outcome into shared Compose
 * state. The follow result is merged into the opened stats first. A fresh stats fetch then
 * replaces them only when it agrees with that result.
 */
package com.melrarix.app.ui.findme

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun toggleNearbyFollow(
    container: AppContainer,
    targetFollowing: Boolean,
    targetId: Int,
    nearbyFollowLoading: MutableState<Boolean>,
    openedNearbyStats: MutableState<UserStatsResponse?>,
    nearbyUserId: State<Int?>,
    nearbyStats: MutableState<UserStatsResponse?>,
    noticeMessage: MutableState<String?>,
) {
    // The finally block clears this flag, so it resets after both success and failure.
    nearbyFollowLoading.value = true
    try {
        val result = if (targetFollowing) {
            container.api.followUser(targetId)
        } else {
            container.api.unfollowUser(targetId)
        }
        val following = result.following
        // If no stats are open yet, the result is merged into a default UserStatsResponse.
        openedNearbyStats.value = mergeFollowingState(openedNearbyStats.value ?: UserStatsResponse(), following)
        // Copies the stats into nearbyStats only while the same user is still the nearby
        // selection.
        if (nearbyUserId.value == targetId) {
            nearbyStats.value = openedNearbyStats.value
        }
        // Only accept fresh stats if they agree with the follow result
        runCatching { container.api.userStats(targetId) }
            .onSuccess { freshUserStats ->
                if (freshUserStats.isFollowing == following) {
                    // runCatching swallows a failed refetch, so the merged stats stay and no
                    // notice is shown.
                    openedNearbyStats.value = freshUserStats
                    if (nearbyUserId.value == targetId) {
                        nearbyStats.value = freshUserStats
                    }
                }
            }
    } catch (error: Throwable) {
        noticeMessage.value = ApiErrorParser.toMessage(error)
    } finally {
        nearbyFollowLoading.value = false
    }
}
