/*
 * Wraps exactly one required MediaCommentDto, which has no default value.
 */
package com.melrarix.app.core.model

data class MediaCommentDetailResponse(
    val comment: MediaCommentDto
)
