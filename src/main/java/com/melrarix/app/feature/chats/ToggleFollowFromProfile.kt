/*
 * Follows or unfollows a user from their public profile while a loading flag is raised. Stats are
 * first patched locally from the follow response, then replaced by refetched stats only when those
 * agree. Failures become a notice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState
import com.melrarix.app.core.network.ApiErrorParser

private suspend fun toggleFollowFromProfile(
    container: AppContainer,
    targetFollowing: Boolean,
    targetId: Int,
    publicProfileFollowLoading: MutableState<Boolean>,
    publicProfileStats: MutableState<UserStatsResponse?>,
    localNoticeMessage: MutableState<String?>
) {
    // Cleared in finally, so the flag drops on both success and exception.
    publicProfileFollowLoading.value = true
    try {
        val followResponse = if (targetFollowing) {
            container.api.followUser(targetId)
        } else {
            container.api.unfollowUser(targetId)
        }
        val following = followResponse.following
        // With no stats loaded yet, the flag is merged into default stats so the profile updates
        // at once.
        val currentStats = publicProfileStats.value ?: UserStatsResponse()
        publicProfileStats.value = mergeFollowingState(currentStats, following)
        // A failed refresh is ignored, keeping the merged stats and raising no notice.
        runCatching { container.api.userStats(targetId) }
            .onSuccess { latest ->
                // Only apply refreshed stats that agree with the follow result.
                if (latest.isFollowing == following) {
                    publicProfileStats.value = latest
                }
            }
    } catch (error: Throwable) {
        localNoticeMessage.value = ApiErrorParser.toMessage(error)
    } finally {
        publicProfileFollowLoading.value = false
    }
}
