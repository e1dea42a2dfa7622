/*
 * Reports the new comment count of one post within a group.
 */
package com.melrarix.app.core.network

data class SocketPostCommentCountEvent(
    val groupId: Int,
    val postId: Int,
    val commentsCount: Int,
)
