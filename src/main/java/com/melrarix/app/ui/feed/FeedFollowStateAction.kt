/*
 * Sends a follow or unfollow request for one user and mirrors the result into shared UI state. The
 * loading flag brackets the call, stats are merged with the returned follow state, and the caller
 * is told. Errors become a notice message.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState
import com.melrarix.app.core.network.ApiErrorParser
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun updateFollowState(
    targetFollowing: Boolean,
    container: AppContainer,
    targetId: Int,
    onFollowStateChanged: (userId: Int, following: Boolean) -> Unit,
    followLoading: MutableState<Boolean>,
    statsState: MutableState<UserStatsResponse?>,
    noticeState: MutableState<String?>,
) {
    followLoading.value = true
    try {
        val response = if (targetFollowing) container.api.followUser(targetId) else container.api.unfollowUser(targetId)
        // The server's answer decides the state, not targetFollowing, so a server that disagrees
        // with the request wins.
        val finalFollowing = response.following
        statsState.value = mergeFollowingState(statsState.value ?: UserStatsResponse(), finalFollowing)
        onFollowStateChanged(targetId, finalFollowing)
        // Refreshed stats are kept only if they agree with the follow state just applied.
        runCatching { container.api.userStats(targetId) }.onSuccess { stats ->
            if (stats.isFollowing == finalFollowing) {
                statsState.value = stats
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        val msg = ApiErrorParser.toMessage(e)
        noticeState.value = msg
    } finally {
        // The flag is cleared on success, failure and cancellation alike.
        followLoading.value = false
    }
}
