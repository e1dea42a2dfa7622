/*
 * Requires only id; username and avatar default to null.
 */
package com.melrarix.app.core.model

data class MediaCommentUserDto(
    val id: Int,
    val username: String? = null,
    val avatar: String? = null
)
