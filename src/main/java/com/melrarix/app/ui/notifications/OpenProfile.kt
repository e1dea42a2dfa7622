package com.melrarix.app.ui.notifications

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.NotificationItemDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.network.ApiErrorParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the profile of the row's actor: marks the row read, loads the public profile, stats and
 * media into the screen's holders, then routes to it. If the profile can't be loaded, the actor's
 * own name and avatar from the row stand in for it.
 */
internal fun openProfile(
    scope: CoroutineScope,
    activities: MutableState<List<NotificationItemDto>>,
    container: AppContainer,
    profileData: MutableState<PublicProfileDto?>,
    profileCommunity: MutableState<PublicProfileCommunityDto?>,
    profileStats: MutableState<UserStatsResponse?>,
    profileMedia: MutableState<List<ProfileMediaItemDto>>,
    profileMediaError: MutableState<String?>,
    profileUserId: MutableState<Int?>,
    profileRoute: MutableState<NotificationProfileRoute?>,
    item: NotificationItemDto,
) {
    markActivityRead(scope, activities, container, item)
    val actor = item.actor ?: return
    val userId = actor.id ?: return
    scope.launch {
        profileUserId.value = userId
        profileMedia.value = emptyList()
        profileMediaError.value = null
        val response = runCatching { container.api.publicProfile(userId.toString()) }.getOrNull()
        val profile = response?.profile ?: PublicProfileDto(name = actor.name, username = actor.username, avatar = actor.avatar)
        profileData.value = profile
        profileCommunity.value = response?.community
        profileStats.value = runCatching { container.api.userStats(userId) }.getOrNull()
        profileRoute.value = NotificationProfileRoute(userId, profile)
        runCatching { container.api.userMedia(userId).items }
            .onSuccess { profileMedia.value = it }
            .onFailure { profileMediaError.value = ApiErrorParser.toMessage(it) }
    }
}
