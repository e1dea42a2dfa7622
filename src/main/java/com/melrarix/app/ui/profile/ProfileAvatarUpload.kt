/*
 * Uploads a picked image as the profile avatar. The URI is read as JPEG bytes and sent to the
 * server, and the returned user replaces the shown profile and goes to onSaved. Any failure
 * becomes a notice instead.
 */
package com.melrarix.app.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun uploadAvatar(
    isAvatarUploading: MutableState<Boolean>,
    container: AppContainer,
    context: Context,
    uri: Uri,
    onSaved: (UserDto) -> Unit,
    profileUser: MutableState<UserDto>,
    onShowNotice: (String) -> Unit,
) {
    isAvatarUploading.value = true
    // runCatching catches any throwable from loading or uploading, so the flag reset below runs
    // after either outcome.
    runCatching {
        val jpeg = context.loadAvatarUploadJpeg(uri)
        uploadProfileAvatar(container, jpeg)
    }.onSuccess { updated ->
        profileUser.value = updated
        onSaved(updated)
    }.onFailure { e ->
        onShowNotice(ApiErrorParser.toMessage(e))
    }
    isAvatarUploading.value = false
}
