package com.melrarix.app.core.media

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.melrarix.app.core.model.PresignUploadRequest
import com.melrarix.app.core.model.SendMessageAttachmentDto
import com.melrarix.app.core.network.MelrarixApiService
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads a picked or recorded file for a chat message and returns the attachment to send with
 * it: presign, then PUT the bytes to the presigned URL, or relay them through the API when the
 * server hands out no upload URL. A presign that answers reuse already holds the same bytes.
 */
class ChatAttachmentUploader(
    private val context: Context,
    private val api: MelrarixApiService,
) {
    private val httpClient = OkHttpClient()

    /**
     * type is the message attachment type (IMAGE, VIDEO, VOICE, FILE); null derives it from the
     * file's MIME type.
     */
    suspend fun upload(
        uri: Uri,
        type: String? = null,
        durationSec: Int? = null,
    ): SendMessageAttachmentDto = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val fileName = displayName(uri)
        val mimeType = resolver.getType(uri)
            // A recorded voice note is AAC in an MP4 container; the extension table says audio/mpeg.
            ?: "audio/mp4".takeIf { fileName.endsWith(".m4a", ignoreCase = true) }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Cannot read $uri")
        val sourceHash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val presign = api.presignUpload(
            PresignUploadRequest(
                filename = fileName,
                mimeType = mimeType,
                folder = FOLDER,
                sourceHash = sourceHash,
                fileSize = bytes.size.toLong(),
            )
        )
        val uploadUrl = presign.uploadUrl
        val uploaded = when {
            presign.reuse == true -> presign
            uploadUrl != null -> {
                val request = Request.Builder()
                    .url(uploadUrl)
                    .put(bytes.toRequestBody(mimeType.toMediaType()))
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) error("Upload failed with status ${response.code}")
                }
                presign
            }
            else -> api.relayUpload(
                file = MultipartBody.Part.createFormData("file", fileName, bytes.toRequestBody(mimeType.toMediaType())),
                folder = FOLDER.toRequestBody(),
            )
        }
        SendMessageAttachmentDto(
            type = type ?: typeForMime(mimeType),
            url = uploaded.fileUrl,
            storageKey = uploaded.key,
            thumbnailUrl = uploaded.thumbnailUrl,
            thumbnailKey = uploaded.thumbnailKey,
            fileName = fileName,
            fileSize = bytes.size.toLong(),
            mimeType = mimeType,
            durationSec = durationSec,
            sourceHash = sourceHash,
        )
    }

    private fun displayName(uri: Uri): String {
        // Picker results are content:// URIs that carry a display name; recorded files are file://.
        val fromProvider = if (uri.scheme == "content") {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        } else {
            null
        }
        return fromProvider ?: uri.lastPathSegment ?: "attachment"
    }

    private fun typeForMime(mimeType: String): String = when {
        mimeType.startsWith("image/") -> "IMAGE"
        mimeType.startsWith("video/") -> "VIDEO"
        mimeType.startsWith("audio/") -> "VOICE"
        else -> "FILE"
    }

    private companion object {
        const val FOLDER = "chat"
    }
}
