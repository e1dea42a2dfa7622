/*
 * Sends the edited caption, audience, profile visibility and like, comment and repost switches for
 * one media item to the API, then reports the result through onSaved or the error state. Each
 * state is read once when the request is built, so edits made while the call runs are not
 * included.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.UpdateMediaSettingsRequestDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun saveFeedManageVideoSettings(
    container: AppContainer,
    item: ProfileMediaItemDto,
    captionState: MutableState<String>,
    audienceState: MutableState<String>,
    showInProfileState: MutableState<Boolean>,
    allowLikesState: MutableState<Boolean>,
    allowCommentsState: MutableState<Boolean>,
    allowRepostsState: MutableState<Boolean>,
    onSaved: (ProfileMediaItemDto) -> Unit,
    errorMessageState: MutableState<String?>,
    isSavingState: MutableState<Boolean>,
) {
    runCatching {
        // The arguments are positional, so their order must match the
        // UpdateMediaSettingsRequestDto constructor.
        container.api.updateMediaSettings(
            item.id,
            UpdateMediaSettingsRequestDto(
                captionState.value,
                normalizePublishAudienceForBackend(audienceState.value),
                showInProfileState.value,
                allowLikesState.value,
                allowCommentsState.value,
                allowRepostsState.value,
            ),
        )
    }.onSuccess { response ->
        onSaved(response.media)
    }.onFailure { error ->
        errorMessageState.value = ApiErrorParser.toMessage(error)
        // The saving flag is reset only on failure; on success this function leaves it as it is.
        isSavingState.value = false
    }
}
