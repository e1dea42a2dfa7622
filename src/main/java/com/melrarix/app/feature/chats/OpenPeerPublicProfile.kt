package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.network.ApiErrorParser

/**
 * Opens the public profile of a direct chat's peer; a chat without a peer opens nothing. The
 * profile shows once the profile call has answered, whatever the media call does.
 */
internal suspend fun openPeerPublicProfile(
    activeChat: GroupDto,
    container: AppContainer,
    publicProfileData: MutableState<PublicProfileDto?>,
    publicProfileStats: MutableState<UserStatsResponse?>,
    publicProfileMedia: MutableState<List<ProfileMediaItemDto>>,
    publicProfileCommunity: MutableState<PublicProfileCommunityDto?>,
    publicProfileOpen: MutableState<Boolean>,
    publicProfilePrefetchLoading: MutableState<Boolean>,
    publicProfileMediaError: MutableState<String?>,
    publicProfileMediaLoading: MutableState<Boolean>,
) {
    val peer = activeChat.peer ?: return
    publicProfilePrefetchLoading.value = true
    // The last profile opened must not stand in for this one: the profile screen starts from these
    // and, if its own load fails too, reports the error.
    publicProfileData.value = null
    publicProfileCommunity.value = null
    publicProfileMedia.value = emptyList()
    runCatching { container.api.publicProfile(peer.username?.takeIf(String::isNotBlank) ?: peer.id.toString()) }
        .onSuccess {
            publicProfileData.value = it.profile
            publicProfileCommunity.value = it.community
        }
    publicProfileStats.value = runCatching { container.api.userStats(peer.id) }.getOrNull()
    publicProfilePrefetchLoading.value = false
    publicProfileOpen.value = true
    publicProfileMediaLoading.value = true
    publicProfileMediaError.value = null
    runCatching { container.api.userMedia(peer.id).items }
        .onSuccess { publicProfileMedia.value = it }
        .onFailure { publicProfileMediaError.value = ApiErrorParser.toMessage(it) }
    publicProfileMediaLoading.value = false
}
