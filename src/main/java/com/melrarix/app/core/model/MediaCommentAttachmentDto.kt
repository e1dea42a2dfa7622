/*
 * Requires only url; width, height and mimeType default to null.
 */
package com.melrarix.app.core.model

data class MediaCommentAttachmentDto(
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
    val mimeType: String? = null
)
