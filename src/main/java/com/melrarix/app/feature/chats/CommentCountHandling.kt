/*
 * Applies a socket comment-count event to this conversation when it targets the open group.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.network.SocketPostCommentCountEvent

internal fun ChatConversationViewModel.handlePostCommentCount(event: SocketPostCommentCountEvent) {
    // A groupId of zero or less matches no event, so nothing is updated then.
    if (groupId <= 0 || event.groupId != groupId) return
    updateCommentCount(event.postId, event.commentsCount)
}
