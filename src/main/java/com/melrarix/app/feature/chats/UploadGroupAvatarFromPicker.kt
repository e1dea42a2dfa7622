/*
 * Reads the picked image as a JPEG and uploads it as the current group's avatar. On success it
 * applies the returned avatar to both the group and its loaded profile, and posts a localized
 * notice. On failure it posts the parsed error, and the upload flag covers the whole attempt.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupProfileDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.ui.profile.loadAvatarUploadJpeg

internal suspend fun uploadGroupAvatarFromPicker(
    isUploadingAvatar: MutableState<Boolean>,
    container: AppContainer,
    context: Context,
    uri: Uri,
    groupState: MutableState<GroupDto>,
    groupProfile: MutableState<GroupProfileDto?>,
    localNotice: MutableState<String>,
) {
    isUploadingAvatar.value = true
    runCatching {
        // The group id is read inside runCatching, so a failure while loading the image or
        // uploading it goes to onFailure.
        val groupId = groupState.value.id
        val input = loadAvatarUploadJpeg(context, uri)
        uploadGroupAvatar(container, groupId, input)
    }.onSuccess { response ->
        groupState.value = groupState.value.copy(
            avatar = response.avatar ?: groupState.value.avatar,
        )
        // A null avatar in the response keeps the current one. The profile is only updated if it
        // was already loaded, and otherwise stays null.
        groupProfile.value = groupProfile.value?.copy(
            avatar = response.avatar ?: groupProfile.value?.avatar,
        )
        localNotice.value = ChatsL10n.choose("Аватар группы обновлён.", "Group avatar updated.")
    }.onFailure { throwable ->
        localNotice.value = ApiErrorParser.toMessage(throwable)
    }
    // This runs on both outcomes, because runCatching returns instead of rethrowing.
    isUploadingAvatar.value = false
}
