/*
 * Describes a file to presign for upload: filename and MIME type are required, and the other
 * fields default to null.
 */
package com.melrarix.app.core.model

data class PresignUploadRequest(
    val filename: String,
    val mimeType: String,
    val folder: String? = null,
    val sourceHash: String? = null,
    val encodeProfile: String? = null,
    val fileSize: Long? = null,
)
