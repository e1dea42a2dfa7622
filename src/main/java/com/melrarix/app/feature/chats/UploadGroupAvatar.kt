package com.melrarix.app.feature.chats

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends the JPEG as multipart part "avatar" and returns the group as the server now has it. */
internal suspend fun uploadGroupAvatar(container: AppContainer, groupId: Int, jpeg: ByteArray): GroupDto {
    val part = MultipartBody.Part.createFormData("avatar", "group-avatar.jpg", jpeg.toRequestBody("image/jpeg".toMediaTypeOrNull()))
    return container.api.uploadGroupAvatar(groupId, part).group
}
