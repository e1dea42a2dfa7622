package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState
import com.melrarix.app.core.network.ApiErrorParser

/**
 * Follows or unfollows [targetId], applies the new following state to the opened profile stats
 * and then refreshes the stats, keeping the refreshed value only if it agrees with that state.
 */
internal suspend fun followToggleAction(
    targetFollowing: Boolean,
    container: AppContainer,
    targetId: Int,
    followLoading: MutableState<Boolean>,
    openedStats: MutableState<UserStatsResponse?>,
    localNotice: MutableState<String>
) {
    followLoading.value = true
    try {
        runCatching {
            if (targetFollowing) {
                container.api.followUser(targetId)
            } else {
                container.api.unfollowUser(targetId)
            }
        }.mapCatching { response ->
            val following = response.following
            // The server's following flag is applied before the refresh, so the UI shows it even
            // if the stats call fails. Null stats start from defaults.
            openedStats.value = mergeFollowingState(openedStats.value ?: UserStatsResponse(), following)
            // A refresh failure is swallowed here and never reaches onFailure. A response that
            // disagrees with the new state is dropped.
            runCatching { container.api.userStats(targetId) }.getOrNull()
                ?.takeIf { it.isFollowing == following }
                ?.let { openedStats.value = it }
        }.onFailure {
            localNotice.value = ApiErrorParser.toMessage(it)
        }
    } finally {
        // This runs in finally so the loading flag clears on failure or cancellation too.
        followLoading.value = false
    }
}
