package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.ProfileMediaSoundDto
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.model.UserStatsResponse

/**
 * Reloads the own profile: the user (then onUserRefreshed, so the session picks it up), the stats,
 * own and/or liked media as asked, and favourite sounds once they have been opened. Each part fails
 * on its own; the token bump tells the tab a refresh finished.
 */
internal suspend fun refreshProfile(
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
    refreshResetToken: MutableIntState,
    refreshOwn: Boolean,
    refreshLiked: Boolean,
) {
    isRefreshing.value = true
    runCatching { container.api.me().user }.onSuccess {
        profileUser.value = it
        onUserRefreshed()
    }
    val userId = profileUser.value?.id
    if (userId != null) {
        statsLoading.value = true
        runCatching { container.api.userStats(userId) }.onSuccess { stats.value = it }
        statsLoading.value = false
    }
    mediaError.value = null
    if (refreshOwn && userId != null) {
        ownMediaLoading.value = true
        runCatching { container.api.userMedia(userId).items }
            .onSuccess { ownMedia.value = it }
            .onFailure { mediaError.value = it.message ?: ProfileL10n.choose("Не удалось загрузить медиа.", "Failed to load media.") }
        ownMediaLoading.value = false
    }
    if (refreshLiked) {
        likedMediaLoading.value = true
        runCatching { container.api.likedMedia().items }
            .onSuccess { likedMedia.value = it }
            .onFailure { mediaError.value = it.message ?: ProfileL10n.choose("Не удалось загрузить медиа.", "Failed to load media.") }
        likedMediaLoading.value = false
    }
    if (favoriteSoundsLoaded.value) {
        favoriteSoundsLoading.value = true
        favoriteSoundsError.value = null
        runCatching { container.api.favoriteSounds().items }
            .onSuccess { favoriteSounds.value = it }
            .onFailure { favoriteSoundsError.value = it.message }
        favoriteSoundsLoading.value = false
    }
    refreshResetToken.intValue += 1
    isRefreshing.value = false
}
