/*
 * Opens a group member's public profile. Every profile state is cleared and the sheet opens first.
 * Then the profile, stats and media are loaded one after another into that shared state.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupMemberDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.network.ApiErrorParser

/**
 * Opens a member's public profile at once and fills it as the profile, stats and media arrive; a
 * failed media load leaves the profile shown with the error.
 */
internal suspend fun openMemberProfile(
    container: AppContainer,
    openedPublicProfileUserId: MutableState<Int?>,
    publicProfileMediaLoading: MutableState<Boolean>,
    publicProfileMediaError: MutableState<String?>,
    publicProfileData: MutableState<PublicProfileDto?>,
    publicProfileOpen: MutableState<Boolean>,
    publicProfileCommunity: MutableState<PublicProfileCommunityDto?>,
    publicProfileStats: MutableState<UserStatsResponse?>,
    publicProfileMedia: MutableState<List<ProfileMediaItemDto>>,
    member: GroupMemberDto,
) {
    // The user id is set together with the reset, so the sheet knows which member it shows even
    // before any data arrives.
    openedPublicProfileUserId.value = member.id
    publicProfileData.value = null
    publicProfileCommunity.value = null
    publicProfileStats.value = null
    publicProfileMedia.value = emptyList()
    // The sheet opens while the data is still null, and the fields appear as each call returns.
    publicProfileOpen.value = true
    // The lookup uses the username if it is not blank, and otherwise the member id as text. A
    // failure shows no error and leaves the profile data null.
    runCatching { container.api.publicProfile(member.username?.takeIf(String::isNotBlank) ?: member.id.toString()) }
        .onSuccess {
            publicProfileData.value = it.profile
            publicProfileCommunity.value = it.community
        }
    // A stats failure leaves the stats null.
    publicProfileStats.value = runCatching { container.api.userStats(member.id) }.getOrNull()
    // The media error is set to null rather than "" before loading, because this state allows
    // null. The loading flag is cleared after either outcome.
    publicProfileMediaLoading.value = true
    publicProfileMediaError.value = null
    runCatching { container.api.userMedia(member.id).items }
        .onSuccess { publicProfileMedia.value = it }
        .onFailure { publicProfileMediaError.value = ApiErrorParser.toMessage(it) }
    publicProfileMediaLoading.value = false
}
