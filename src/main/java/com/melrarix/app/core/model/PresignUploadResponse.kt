/*
 * Presign reply where fileUrl and key are required and the other fields may be null.
 */
package com.melrarix.app.core.model

data class PresignUploadResponse(
    val uploadUrl: String? = null,
    val fileUrl: String,
    val key: String,
    val reuse: Boolean? = null,
    val thumbnailUrl: String? = null,
    val thumbnailKey: String? = null,
)
