/*
 * Sends the chosen audience and interaction toggles to the server as publish settings, then writes
 * the settings the server returns into the settings store and the same UI states. Saving, error
 * and success are reported through the passed MutableStates, so a caller can show progress and
 * then one of two messages.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UpdatePublishSettingsRequest
import com.melrarix.app.core.settings.AppSettingsStore
import com.melrarix.app.ui.feed.normalizePublishAudienceForBackend

internal suspend fun savePrivacyMediaDefaults(
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    container: AppContainer,
    audience: MutableState<String>,
    showInProfile: MutableState<Boolean>,
    allowLikes: MutableState<Boolean>,
    allowComments: MutableState<Boolean>,
    allowReposts: MutableState<Boolean>,
    appSettingsStore: AppSettingsStore
) {
    // Both messages are cleared first so a result from an earlier save does not stay visible
    // during this one.
    isSaving.value = true
    errorMessage.value = null
    successMessage.value = null

    runCatching {
        // The audience is normalized for the backend, and applyToExisting asks for existing videos
        // to be updated as well.
        container.api.updatePublishSettings(
            UpdatePublishSettingsRequest(
                audience = normalizePublishAudienceForBackend(audience.value),
                showInProfile = showInProfile.value,
                allowLikes = allowLikes.value,
                allowComments = allowComments.value,
                allowReposts = allowReposts.value,
                applyToExisting = true
            )
        )
    }.onSuccess { response ->
        // Stores the settings returned by the server locally and in the UI state
        applyLocal(
            appSettingsStore,
            audience,
            showInProfile,
            allowLikes,
            allowComments,
            allowReposts,
            response.settings
        )
        // A null updatedCount is shown as 0, so a response without it reads "Updated videos: 0".
        successMessage.value = t(
            ru = "Настройки применены. Обновлено видео: ${response.updatedCount ?: 0}",
            en = "Settings applied. Updated videos: ${response.updatedCount ?: 0}"
        )
    }.onFailure {
        // The exception's own message wins; the localized fallback appears only when that message
        // is null.
        errorMessage.value = it.message ?: t(
            ru = "Не удалось сохранить настройки.",
            en = "Failed to save settings."
        )
    }

    // runCatching keeps failures from escaping, so the saving flag is reset after success and
    // failure alike.
    isSaving.value = false
}
