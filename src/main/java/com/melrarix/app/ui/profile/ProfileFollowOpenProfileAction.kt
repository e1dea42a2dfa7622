/*
 * Builds a click handler that switches the public-profile view to a user picked from a follow
 * list. It seeds the profile with the entry's name, username and avatar, and clears the community,
 * stats, media and media error left from the previous profile.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.FollowUserDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse

private class ProfileFollowOpenProfileAction(
    private val item: FollowUserDto,
    private val publicProfileData: MutableState<PublicProfileDto?>,
    private val publicProfileCommunity: MutableState<PublicProfileCommunityDto?>,
    private val publicProfileStats: MutableState<UserStatsResponse?>,
    private val publicProfileMedia: MutableState<List<ProfileMediaItemDto>>,
    private val publicProfileMediaError: MutableState<String?>,
    private val publicProfileUserId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        // Only the three fields known from the list entry are filled; any other fields take the
        // constructor's defaults.
        publicProfileData.value = PublicProfileDto(
            name = item.name,
            username = item.username,
            avatar = item.avatar
        )
        // Clearing these keeps the previous user's data from showing next to the new one.
        publicProfileCommunity.value = null
        publicProfileStats.value = null
        publicProfileMedia.value = emptyList()
        publicProfileMediaError.value = null
        // Written after the other states, so anything watching this id finds the cleared data
        // already in place.
        publicProfileUserId.value = item.id
    }
}
