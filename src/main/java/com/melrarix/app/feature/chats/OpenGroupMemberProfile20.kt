/*
 * Forwards a request to open a group member's public profile to the shared openMemberProfile
 * routine. It passes the member and the container along, plus nine Compose state holders for the
 * profile's data, community, stats, media, loading flag, error and open flag. Any writes the
 * callee makes reach the caller's state.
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
 * Because this is a private top-level function, it is visible only inside this file. Identical
 * copies in sibling files of the same package therefore do not clash. The return type is whatever
 * openMemberProfile returns, inferred from the expression body.
 */
private suspend fun openGroupMemberProfile(
    member: GroupMemberDto,
    c: AppContainer,
    openedPublicProfileUserId: MutableState<Int?>,
    publicProfileMediaLoading: MutableState<Boolean>,
    publicProfileMediaError: MutableState<String?>,
    publicProfileData: MutableState<PublicProfileDto?>,
    publicProfileOpen: MutableState<Boolean>,
    publicProfileCommunity: MutableState<PublicProfileCommunityDto?>,
    publicProfileStats: MutableState<UserStatsResponse?>,
    publicProfileMedia: MutableState<List<ProfileMediaItemDto>>,
) = openMemberProfile(
    container = c,
    openedPublicProfileUserId = openedPublicProfileUserId,
    publicProfileMediaLoading = publicProfileMediaLoading,
    publicProfileMediaError = publicProfileMediaError,
    publicProfileData = publicProfileData,
    publicProfileOpen = publicProfileOpen,
    publicProfileCommunity = publicProfileCommunity,
    publicProfileStats = publicProfileStats,
    publicProfileMedia = publicProfileMedia,
    member = member,
)
