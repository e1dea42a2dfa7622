/*
 * Draws a comment purely from its parameters: replies, expansion, loading and paging state all
 * belong to the caller, and every tap is passed back through a callback, so this composable keeps
 * no state and the caller must update the flags for anything to change. Liking the top comment
 * goes through onReact with a heart character, while each reply's like goes through onLikeReply
 * with that reply. Test tags embed the comment and reply ids.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.model.MediaCommentDto

/**
 * One top-level comment with its like, Reply and the replies toggle; when expanded, its loaded
 * replies (each with its own like) and, while the server has more, a load-more row. A long press
 * takes the comment out of the list.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CommentBlock(
    comment: MediaCommentDto,
    replies: List<MediaCommentDto>,
    repliesExpanded: Boolean,
    repliesLoading: Boolean,
    replyHasMore: Boolean,
    highlightedCommentId: Int?,
    onDelete: () -> Unit,
    onReply: () -> Unit,
    onToggleReplies: () -> Unit,
    onLoadMoreReplies: () -> Unit,
    onReact: (String) -> Unit,
    onCancelReply: () -> Unit,
    onLikeReply: (MediaCommentDto) -> Unit,
) {
    // Only the comment whose id equals highlightedCommentId gets a 12% primary tint; a null id
    // highlights nothing.
    val highlight = if (highlightedCommentId == comment.id) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent
    // A tap on the block calls onCancelReply and a long press calls onDelete; the background comes
    // before the padding, so the tint covers the padded area too.
    Column(
        Modifier.fillMaxWidth().background(highlight).combinedClickable(onClick = onCancelReply, onLongClick = onDelete)
            .padding(vertical = 6.dp).testTag("feed_comment_${comment.id}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A null username still renders as a bare @.
                Text("@${comment.user.username.orEmpty()}", style = MaterialTheme.typography.labelMedium)
                Text(comment.text)
            }
            CommentLikeButton(comment, { onReact("\u2764") }, "feed_comment_like_${comment.id}")
        }
        Row {
            Text(
                FeedL10n.commentsReply(),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.clickable(onClick = onReply).testTag("feed_comment_reply_${comment.id}"),
            )
            val repliesCount = comment.repliesCount ?: 0
            // The toggle appears if the server count is positive or any replies are already
            // loaded, so a null or zero count does not hide loaded replies.
            if (repliesCount > 0 || replies.isNotEmpty()) {
                Spacer(Modifier.width(16.dp))
                // The label shows the larger of the two counts: a repliesCount of 2 with 3 loaded
                // replies reads as 3.
                Text(
                    if (repliesExpanded) FeedL10n.commentsHideReplies() else FeedL10n.commentsShowReplies(maxOf(repliesCount, replies.size)),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.clickable(onClick = onToggleReplies).testTag("feed_comment_replies_${comment.id}"),
                )
            }
        }
        if (repliesExpanded) {
            replies.forEach { reply ->
                Row(Modifier.padding(start = 16.dp).testTag("feed_reply_${reply.id}"), verticalAlignment = Alignment.CenterVertically) {
                    Text("@${reply.user.username.orEmpty()} ${reply.text}", modifier = Modifier.weight(1f))
                    CommentLikeButton(reply, { onLikeReply(reply) }, "feed_reply_like_${reply.id}")
                }
            }
            // While loading, the spinner replaces the load-more row, so it cannot be tapped again
            // until the caller clears repliesLoading.
            if (repliesLoading) {
                CircularProgressIndicator(Modifier.padding(start = 16.dp).size(16.dp), strokeWidth = 2.dp)
            } else if (replyHasMore) {
                Text(
                    FeedL10n.commentsLoadMore(),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 16.dp).clickable(onClick = onLoadMoreReplies).testTag("feed_comment_more_replies_${comment.id}"),
                )
            }
        }
    }
}
