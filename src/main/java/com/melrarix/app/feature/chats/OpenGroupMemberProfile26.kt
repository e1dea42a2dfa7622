/*
 * Wraps openMemberProfile for opening a group member's profile. It takes the member, the
 * AppContainer and nine state holders covering the opened user id, the loading, error and open
 * flags, and the profile data, community, stats and media. All of them are forwarded unchanged.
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
 * This function is a one-expression delegation, so it does no validation or null handling of its
 * own. Whatever openMemberProfile does with the member and the state holders, including any
 * failure it raises, applies unchanged to callers of this function.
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
