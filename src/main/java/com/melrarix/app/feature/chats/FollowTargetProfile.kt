/*
 * Follows or unfollows a user and keeps the shown profile stats in step. The follow flag the API
 * returns is merged into the current stats right away, and a fresh stats fetch may then replace
 * them. The loading flag covers the whole sequence, and a failed follow call becomes the notice
 * message.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState
import com.melrarix.app.core.network.ApiErrorParser

private suspend fun followTargetProfile(
    targetFollowing: Boolean,
    container: AppContainer,
    targetId: Int,
    publicProfileFollowLoading: MutableState<Boolean>,
    publicProfileStats: MutableState<UserStatsResponse?>,
    localNotice: MutableState<String?>,
) {
    publicProfileFollowLoading.value = true
    try {
        val response = if (targetFollowing) container.api.followUser(targetId) else container.api.unfollowUser(targetId)
        val following = response.following
        // When no stats are loaded yet, a default-constructed UserStatsResponse is the base that
        // the returned follow flag is merged into.
        val patchedStats = mergeFollowingState(publicProfileStats.value ?: UserStatsResponse(), following)
        publicProfileStats.value = patchedStats
        // Fresh server stats only replace the optimistic ones when they agree on the follow state.
        runCatching { container.api.userStats(targetId) }
            .onSuccess { resolvedStats ->
                if (resolvedStats.isFollowing == following) {
                    publicProfileStats.value = resolvedStats
                }
            }
    } catch (error: Throwable) {
        localNotice.value = ApiErrorParser.toMessage(error)
    } finally {
        // Reset in finally, so the flag clears after both success and failure.
        publicProfileFollowLoading.value = false
    }
}
