/*
 * Calls refreshProfile with every profile state holder and with both refreshOwn and refreshLiked
 * set to true, so own and liked media are both requested.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.ProfileMediaSoundDto
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.model.UserStatsResponse

/**
 * This function is internal, so code anywhere in the module can call it, unlike the file-private
 * refreshProfileAction. It adds no logic and suspends for as long as refreshProfile does.
 */
internal suspend fun refreshProfileForced(
    container: AppContainer,
    onUserRefreshed: () -> Unit,
    isRefreshing: MutableState<Boolean>,
    profileUser: MutableState<UserDto?>,
    statsLoading: MutableState<Boolean>,
    stats: MutableState<UserStatsResponse?>,
    ownMediaLoading: MutableState<Boolean>,
    likedMediaLoading: MutableState<Boolean>,
    mediaError: MutableState<String?>,
    ownMedia: MutableState<List<ProfileMediaItemDto>>,
    likedMedia: MutableState<List<ProfileMediaItemDto>>,
    favoriteSoundsLoaded: MutableState<Boolean>,
    favoriteSoundsLoading: MutableState<Boolean>,
    favoriteSoundsError: MutableState<String?>,
    favoriteSounds: MutableState<List<ProfileMediaSoundDto>>,
    refreshResetToken: MutableIntState
) {
    // The same holders are passed as in refreshProfileAction, and only refreshLiked differs. Any
    // change to how refreshProfile treats this shared state therefore affects both paths alike.
    refreshProfile(
        container = container,
        onUserRefreshed = onUserRefreshed,
        isRefreshing = isRefreshing,
        profileUser = profileUser,
        statsLoading = statsLoading,
        stats = stats,
        ownMediaLoading = ownMediaLoading,
        likedMediaLoading = likedMediaLoading,
        mediaError = mediaError,
        ownMedia = ownMedia,
        likedMedia = likedMedia,
        favoriteSoundsLoaded = favoriteSoundsLoaded,
        favoriteSoundsLoading = favoriteSoundsLoading,
        favoriteSoundsError = favoriteSoundsError,
        favoriteSounds = favoriteSounds,
        refreshResetToken = refreshResetToken,
        refreshOwn = true,
        refreshLiked = true
    )
}
