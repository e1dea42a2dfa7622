/*
 * Saves a channel's type settings through the group update API, then brings the caller's Compose
 * toggle states into line with the saved result. isSaving stays raised for the whole call. The
 * response is merged with the request and the current toggles, and each toggle is written back
 * from that merge. The merged channel then goes to onSaved, a chats refresh is requested and a
 * localized notice is shown. On failure it shows only the parsed error message.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.UpdateGroupRequest
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun saveChannelType(
    container: AppContainer,
    channel: GroupDto,
    body: UpdateGroupRequest,
    onSaved: (GroupDto) -> Unit,
    onRequestChatsRefresh: () -> Unit,
    onShowNotice: (String) -> Unit,
    isSaving: MutableState<Boolean>,
    showInProfile: MutableState<Boolean>,
    showUnderVideo: MutableState<Boolean>,
    commentsEnabled: MutableState<Boolean>,
    contentProtectionEnabled: MutableState<Boolean>,
    isPublic: MutableState<Boolean>,
) {
    isSaving.value = true
    runCatching {
        container.api.updateGroup(channel.id, body).group
    }
        .onSuccess { updated ->
            // Fields missing from the response fall back to the request, the old channel or the current toggles.
            val merged =
                updated.copy(
                    visibility = updated.visibility ?: body.visibility ?: channel.visibility,
                    showChannelInProfile = updated.showChannelInProfile ?: showInProfile.value,
                    showChannelUnderVideo = updated.showChannelUnderVideo ?: showUnderVideo.value,
                    commentsEnabled = updated.commentsEnabled ?: commentsEnabled.value,
                    contentProtectionEnabled = updated.contentProtectionEnabled ?: contentProtectionEnabled.value,
                )
            // Any visibility except PRIVATE, in any letter case, counts as public. For example,
            // "private" gives false, and a null visibility gives true because the null-safe equals
            // returns false.
            isPublic.value = !merged.visibility.equals("PRIVATE", ignoreCase = true)
            // A null flag becomes false, so no toggle is left in an unknown state.
            showInProfile.value = merged.showChannelInProfile == true
            showUnderVideo.value = merged.showChannelUnderVideo == true
            commentsEnabled.value = merged.commentsEnabled == true
            contentProtectionEnabled.value = merged.contentProtectionEnabled == true
            onSaved(merged)
            onRequestChatsRefresh()
            onShowNotice(ChatsL10n.choose("Настройки типа канала сохранены.", "Channel type settings saved."))
        }
        .onFailure {
            onShowNotice(ApiErrorParser.toMessage(it))
        }
    // Runs after both outcomes, because runCatching stops an exception from skipping this reset.
    isSaving.value = false
}
