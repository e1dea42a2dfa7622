package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FollowUserDto

/**
 * Loads the open tab's list for userId, filtered by the search text (blank = no filter). An empty
 * errorMessage means no error.
 */
internal suspend fun loadFollowList(
    container: AppContainer,
    userId: Int,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    tab: MutableState<FollowListTab>,
    searchText: MutableState<String>,
    followers: MutableState<List<FollowUserDto>>,
    following: MutableState<List<FollowUserDto>>,
) {
    isLoading.value = true
    errorMessage.value = ""
    val query = searchText.value.trim().ifBlank { null }
    runCatching {
        when (tab.value) {
            FollowListTab.Following -> following.value = container.api.following(userId, query).items
            FollowListTab.Followers -> followers.value = container.api.followers(userId, query).items
        }
    }.onFailure { errorMessage.value = ProfileFollowListL10n.loadFailed() }
    isLoading.value = false
}
