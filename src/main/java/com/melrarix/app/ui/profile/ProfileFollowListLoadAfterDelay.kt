/*
 * Waits 250 milliseconds and then hands all the follow-list state holders, unchanged, to
 * loadFollowList.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FollowUserDto
import kotlinx.coroutines.delay

internal suspend fun loadFollowListAfterDelay(
    container: AppContainer,
    userId: Int,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    tab: MutableState<FollowListTab>,
    searchText: MutableState<String>,
    followers: MutableState<List<FollowUserDto>>,
    following: MutableState<List<FollowUserDto>>
) {
    // Short pause before reloading the list.
    delay(250)
    // The holders are passed rather than their values, so a tab or search-text change made during
    // the pause is what loadFollowList reads; if the coroutine is cancelled during the delay, this
    // call never runs.
    loadFollowList(
        container = container,
        userId = userId,
        isLoading = isLoading,
        errorMessage = errorMessage,
        tab = tab,
        searchText = searchText,
        followers = followers,
        following = following
    )
}
