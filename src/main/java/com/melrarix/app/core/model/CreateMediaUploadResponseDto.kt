/*
 * Holds a media id and storage key; type and size default to null.
 */
package com.melrarix.app.core.model

data class CreateMediaUploadResponseDto(
    val mediaId: Int,
    val storageKey: String,
    val mimeType: String? = null,
    val size: Int? = null
)
