/*
 * Required fields are id, text, user, likesCount, liked and createdAt, which is kept as a String;
 * mediaId, parentId, threadRootId, repliesCount and attachment default to null.
 */
package com.melrarix.app.core.model

data class MediaCommentDto(
    val id: Int,
    val mediaId: Int? = null,
    val text: String,
    val user: MediaCommentUserDto,
    val likesCount: Int,
    val liked: Boolean,
    val parentId: Int? = null,
    val threadRootId: Int? = null,
    val createdAt: String,
    val repliesCount: Int? = null,
    val attachment: MediaCommentAttachmentDto? = null
)
