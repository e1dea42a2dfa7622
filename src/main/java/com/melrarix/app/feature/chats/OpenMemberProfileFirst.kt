/*
 * Opens a group member's public profile by forwarding to openMemberProfile. The container and
 * every profile state holder pass through unchanged, and only the argument order differs, because
 * the member moves from the first position to the last.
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
 * The body is an expression, so the result is whatever openMemberProfile returns. The parameter
 * list matches openMemberProfileSecond exactly, and both forward the same way.
 */
private suspend fun openMemberProfileFirst(
    member: GroupMemberDto,
    container: AppContainer,
    openedPublicProfileUserId: MutableState<Int?>,
    publicProfileMediaLoading: MutableState<Boolean>,
    publicProfileMediaError: MutableState<String?>,
    publicProfileData: MutableState<PublicProfileDto?>,
    publicProfileOpen: MutableState<Boolean>,
    publicProfileCommunity: MutableState<PublicProfileCommunityDto?>,
    publicProfileStats: MutableState<UserStatsResponse?>,
    publicProfileMedia: MutableState<List<ProfileMediaItemDto>>,
) = openMemberProfile(
    container,
    openedPublicProfileUserId,
    publicProfileMediaLoading,
    publicProfileMediaError,
    publicProfileData,
    publicProfileOpen,
    publicProfileCommunity,
    publicProfileStats,
    publicProfileMedia,
    member,
)
