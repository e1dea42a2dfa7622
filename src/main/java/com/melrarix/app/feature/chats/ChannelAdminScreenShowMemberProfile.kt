/*
 * Opens a group member's public profile by passing the member, the app container and the profile
 * screen's eight state holders straight to openMemberProfile.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupMemberDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse

/**
 * This adds no logic of its own, so any change to how a profile loads or opens belongs in
 * openMemberProfile, which receives these same MutableState objects.
 */
internal suspend fun showMemberProfile(
    member: GroupMemberDto,
    container: AppContainer,
    openedPublicProfileUserId: MutableState<Int?>,
    publicProfileMediaLoading: MutableState<Boolean>,
    publicProfileMediaError: MutableState<String?>,
    publicProfileData: MutableState<PublicProfileDto?>,
    publicProfileOpen: MutableState<Boolean>,
    publicProfileCommunity: MutableState<PublicProfileCommunityDto?>,
    publicProfileStats: MutableState<UserStatsResponse?>,
    publicProfileMedia: MutableState<List<ProfileMediaItemDto>>
) {
    // The arguments are named, so listing member last does not change how they map to
    // openMemberProfile's parameters.
    openMemberProfile(
        container = container,
        openedPublicProfileUserId = openedPublicProfileUserId,
        publicProfileMediaLoading = publicProfileMediaLoading,
        publicProfileMediaError = publicProfileMediaError,
        publicProfileData = publicProfileData,
        publicProfileOpen = publicProfileOpen,
        publicProfileCommunity = publicProfileCommunity,
        publicProfileStats = publicProfileStats,
        publicProfileMedia = publicProfileMedia,
        member = member
    )
}
