/*
 * Follows or unfollows the target through the API, then writes the server's resulting follow flag
 * into the profile stats and into every matching entry of both follow lists. After that it
 * re-fetches the target's stats. The loading flag is set before the call and cleared in finally
 * whatever happens, and any thrown error is turned into a notice message.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FollowUserDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState
import com.melrarix.app.core.network.ApiErrorParser
import kotlinx.coroutines.CoroutineScope

internal suspend fun toggleFollow(
    receiver: CoroutineScope,
    targetFollowing: Boolean,
    container: AppContainer,
    targetId: Int?,
    publicProfileFollowLoading: MutableState<Boolean>,
    publicProfileStats: MutableState<UserStatsResponse?>,
    followingState: MutableState<List<FollowUserDto>>,
    followersState: MutableState<List<FollowUserDto>>,
    publicProfileNotice: MutableState<String>,
) {
    publicProfileFollowLoading.value = true
    try {
        // targetId must be non-null; a null fails here and ends up as a notice through the catch.
        val action = if (targetFollowing) container.api.followUser(targetId!!) else container.api.unfollowUser(targetId!!)
        val concreteAction = action
        val nextFollowing = concreteAction.following
        // When no stats are loaded yet, the merge starts from a default-constructed
        // UserStatsResponse.
        publicProfileStats.value = mergeFollowingState(
            stats = publicProfileStats.value ?: UserStatsResponse(),
            nextFollowing = nextFollowing,
        )
        followingState.value = followingState.value.map { user ->
            if (user.id == targetId) user.copy(isFollowing = nextFollowing) else user
        }
        followersState.value = followersState.value.map { user ->
            if (user.id == targetId) user.copy(isFollowing = nextFollowing) else user
        }
        // Only accept the refreshed stats if they agree with the follow action's result.
        val refreshedStatsResult = runCatching { container.api.userStats(targetId!!) }
        // A failed refresh stays inside runCatching, so the merged stats remain and no notice is
        // shown.
        if (refreshedStatsResult.isSuccess) {
            refreshedStatsResult.getOrThrow().let { refreshedStats ->
                if (refreshedStats.isFollowing == nextFollowing) {
                    publicProfileStats.value = refreshedStats
                }
            }
        }
    } catch (throwable: Throwable) {
        publicProfileNotice.value = ApiErrorParser.toMessage(throwable)
    } finally {
        publicProfileFollowLoading.value = false
    }
}
