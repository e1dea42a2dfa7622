/*
 * Builds a click handler that toggles following one user from a follow list. Invoking it launches
 * a coroutine on the given scope, which calls followUser or unfollowUser. It then writes the
 * server's answer into matching entries of both lists.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FollowUserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileFollowToggleAction(
    private val scope: CoroutineScope,
    private val item: FollowUserDto,
    private val container: AppContainer,
    private val following: MutableState<List<FollowUserDto>>,
    private val followers: MutableState<List<FollowUserDto>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Failures are ignored; both lists keep their previous state.
            runCatching {
                // The call depends on the flag captured with the item, e.g. true leads to
                // unfollowUser(item.id).
                val response = if (item.isFollowing) {
                    container.api.unfollowUser(item.id)
                } else {
                    container.api.followUser(item.id)
                }
                // The new flag is taken from the response, not by negating the old one.
                val followingNow = response.following
                following.value = following.value.map { entry ->
                    if (entry.id == item.id) {
                        entry.copy(isFollowing = followingNow)
                    } else {
                        entry
                    }
                }
                // The same user can appear in both lists, so each is rewritten; entries with other
                // ids stay as they are.
                followers.value = followers.value.map { entry ->
                    if (entry.id == item.id) {
                        entry.copy(isFollowing = followingNow)
                    } else {
                        entry
                    }
                }
            }
        }
    }
}
