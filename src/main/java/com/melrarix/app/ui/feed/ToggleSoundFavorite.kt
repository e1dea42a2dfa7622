/*
 * Flips the favorite flag first so the UI updates at once, then calls the remove or add API. Any
 * thrown error puts the flag back to its earlier value.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer

internal suspend fun toggleSoundFavorite(
    isFavoriteState: MutableState<Boolean>,
    container: AppContainer,
    soundId: Int,
) {
    val wasFavorite = isFavoriteState.value
    isFavoriteState.value = !wasFavorite
    try {
        // Branches on the saved value, because the state has already been flipped.
        if (wasFavorite) {
            container.api.removeSoundFromFavorites(soundId)
        } else {
            container.api.addSoundToFavorites(soundId)
        }
    } catch (t: Throwable) {
        // Roll back the optimistic update on failure.
        isFavoriteState.value = wasFavorite
    }
}
