/*
 * Wraps openPeerPublicProfile and adds no logic of its own, forwarding the active chat, the
 * container and every public-profile state holder. This function writes none of those holders
 * itself; any change to them comes from openPeerPublicProfile.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse

internal suspend fun loadPeerPublicProfile(
    activeChat: GroupDto,
    container: AppContainer,
    publicProfileData: MutableState<PublicProfileDto?>,
    publicProfileStats: MutableState<UserStatsResponse?>,
    publicProfileMedia: MutableState<List<ProfileMediaItemDto>>,
    publicProfileCommunity: MutableState<PublicProfileCommunityDto?>,
    publicProfileOpen: MutableState<Boolean>,
    publicProfilePrefetchLoading: MutableState<Boolean>,
    publicProfileMediaError: MutableState<String?>,
    publicProfileMediaLoading: MutableState<Boolean>
) {
    // Arguments are positional, so reordering either parameter list can silently swap the three
    // MutableState<Boolean> holders (open, prefetch loading and media loading) without a compile
    // error.
    openPeerPublicProfile(
        activeChat,
        container,
        publicProfileData,
        publicProfileStats,
        publicProfileMedia,
        publicProfileCommunity,
        publicProfileOpen,
        publicProfilePrefetchLoading,
        publicProfileMediaError,
        publicProfileMediaLoading
    )
}
