/*
 * Sends a draft video in two calls, upload and then publish, reporting the stages Preparing,
 * Uploading with a fraction, and Processing through onProgress. The publish call refers to the
 * media id returned by the upload, so the two calls must stay in this order.
 */
package com.melrarix.app.ui.feed

import android.graphics.Bitmap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublishMediaRequestDto
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads a draft's file (progress reported as it is sent), then publishes the upload with its
 * caption, audience and permissions; the recording is deleted once published. A failed call
 * throws to the caller. Returns the published video.
 */
internal suspend fun publishDraftVideo(
    container: AppContainer,
    draft: FeedVideoDraft,
    caption: String,
    audience: String,
    showInProfile: Boolean,
    allowLikes: Boolean,
    allowComments: Boolean,
    allowReposts: Boolean,
    coverBitmap: Bitmap?,
    onProgress: (FeedPublishProgressStore.Stage, Float?, String?) -> Unit,
): ProfileMediaItemDto {
    onProgress(FeedPublishProgressStore.Stage.Preparing, null, null)
    val text = "text/plain".toMediaTypeOrNull()
    val fileBody = ProgressRequestBody(draft.sourceFile.asRequestBody(draft.sourceMimeType.toMediaTypeOrNull())) { fraction ->
        onProgress(FeedPublishProgressStore.Stage.Uploading, fraction, null)
    }
    // Width, height and duration are sent only when above zero, and the caption only when not
    // blank; any other value leaves that part out of the form. For example, a draft with width 0
    // sends no width part.
    val upload = container.api.createMediaUpload(
        file = MultipartBody.Part.createFormData("file", draft.displayName, fileBody),
        type = "video".toRequestBody(text),
        width = draft.width.takeIf { it > 0 }?.toString()?.toRequestBody(text),
        height = draft.height.takeIf { it > 0 }?.toString()?.toRequestBody(text),
        durationMs = draft.durationMs.takeIf { it > 0 }?.toString()?.toRequestBody(text),
        caption = caption.takeIf { it.isNotBlank() }?.toRequestBody(text),
    )
    onProgress(FeedPublishProgressStore.Stage.Processing, null, null)
    // The audience goes through normalizePublishAudienceForBackend first, so a stored value such
    // as "mutuals" is sent as "friends".
    val published = container.api.publishMedia(
        upload.mediaId,
        PublishMediaRequestDto(
            audience = normalizePublishAudienceForBackend(audience),
            showInProfile = showInProfile,
            allowLikes = allowLikes,
            allowComments = allowComments,
            allowReposts = allowReposts,
        ),
    )
    // Cleanup is reached only after both calls have returned, so a failure thrown by either call
    // leaves the source file in place for the caller.
    cleanupFeedPublishTempFile(draft.sourceFile)
    return published.media
}
