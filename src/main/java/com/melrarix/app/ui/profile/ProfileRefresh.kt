/*
 * Bundles the profile screen's Compose state holders and the app container into one callable
 * object, so a refresh can be started without repeating the long argument list. Each call to
 * invoke forwards every holder unchanged to the top-level refreshProfile function. The class keeps
 * no state of its own beyond these references. Because it holds the MutableState and
 * MutableIntState objects themselves rather than their values, the refresh works on the same state
 * objects the caller passed in.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.ProfileMediaSoundDto
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.model.UserStatsResponse

internal class ProfileRefresh(
    private val container: AppContainer,
    private val onUserRefreshed: () -> Unit,
    private val isRefreshing: MutableState<Boolean>,
    private val profileUser: MutableState<UserDto?>,
    private val statsLoading: MutableState<Boolean>,
    private val stats: MutableState<UserStatsResponse?>,
    private val ownMediaLoading: MutableState<Boolean>,
    private val likedMediaLoading: MutableState<Boolean>,
    private val mediaError: MutableState<String?>,
    private val ownMedia: MutableState<List<ProfileMediaItemDto>>,
    private val likedMedia: MutableState<List<ProfileMediaItemDto>>,
    private val favoriteSoundsLoaded: MutableState<Boolean>,
    private val favoriteSoundsLoading: MutableState<Boolean>,
    private val favoriteSoundsError: MutableState<String?>,
    private val favoriteSounds: MutableState<List<ProfileMediaSoundDto>>,
    private val refreshResetToken: MutableIntState,
) {
    /**
     * As an operator invoke, an instance is called like a function, for example refresh(). Because
     * it is a suspend function, callers must run it inside a coroutine.
     */
    suspend operator fun invoke() {
        // The two trailing positional flags are fixed here, so every call through this object
        // passes the same pair, true then false.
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
                true,
                false,
        )
    }
}
