/*
 * Uploads a picked image as the channel's avatar: loadAvatarUploadJpeg reads the Uri into JPEG
 * bytes and uploadChannelAvatar sends them, while isUploadingAvatar stays true around both steps.
 * On success the returned avatar is copied into the channel and profile states; either way
 * localNotice receives a success text or a parsed error.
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

suspend fun pickChannelAvatar(
    isUploadingAvatar: MutableState<Boolean>,
    container: AppContainer,
    context: Context,
    uri: Uri,
    channelState: MutableState<GroupDto>,
    channelProfile: MutableState<GroupProfileDto?>,
    localNotice: MutableState<String?>,
) {
    isUploadingAvatar.value = true
    runCatching {
        val channelId = channelState.value.id
        val bytes = loadAvatarUploadJpeg(context, uri)
        uploadChannelAvatar(container, channelId, bytes)
    }.onSuccess { avatarResult ->
        channelState.value = channelState.value.copy(avatar = avatarResult.avatar ?: channelState.value.avatar)
        // A null returned avatar keeps the current one, and a null profile stays null since the
        // safe call skips the copy.
        channelProfile.value = channelProfile.value?.copy(avatar = avatarResult.avatar ?: channelProfile.value?.avatar)
        localNotice.value = ChatsL10n.choose(
            "Аватар канала обновлён.",
            "Channel avatar updated.",
        )
    }.onFailure { error ->
        localNotice.value = ApiErrorParser.toMessage(error)
    }
    isUploadingAvatar.value = false
}
