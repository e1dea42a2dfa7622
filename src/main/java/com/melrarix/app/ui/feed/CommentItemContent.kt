/*
 * Renders one entry of a lazy comment list. It takes the root comment at the given index and hands
 * CommentBlock that comment plus its reply state, read from snapshot maps keyed by the root
 * comment id. Reading those maps during composition makes the item recompose when its entries
 * change. Each user action is a remembered lambda that forwards to deleteComment, toggleReplies,
 * loadMoreReplies, reactToComment or the SetReplyTargetAction and ReplyLikeToggler helpers,
 * passing along the same shared state those helpers update.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrarix.app.core.model.MediaCommentDto
import kotlinx.coroutines.CoroutineScope

/**
 * Item content for the comment list in [FeedCommentsSheet]: renders one root comment
 * with its replies and wires the remembered callbacks.
 */
@Suppress("NonSkippableComposable")
internal class CommentItemContent(
    private val items: List<MediaCommentDto>,
    private val repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    private val expandedReplies: SnapshotStateMap<Int, Boolean>,
    private val replyLoading: SnapshotStateMap<Int, Boolean>,
    private val replyCursors: SnapshotStateMap<Int, com.melrarix.app.core.model.CommentCursorDto?>,
    private val comments: androidx.compose.runtime.MutableState<List<MediaCommentDto>>,
    private val coroutineScope: CoroutineScope,
    private val container: com.melrarix.app.core.AppContainer,
    private val context: Context,
    private val mediaId: Int,
    private val highlightedCommentId: androidx.compose.runtime.MutableState<Int?>,
    private val replyTarget: androidx.compose.runtime.MutableState<MediaCommentDto?>,
) {
  @Composable
  fun invoke(itemScope: LazyItemScope, index: Int) {
    // index must lie within items; an index past the end throws IndexOutOfBoundsException.
    val comment = items[index]
    // A root with no map entry shows no replies and is treated as collapsed and not loading. More
    // replies are offered only while a non-null cursor is stored for that root.
    CommentBlock(
        comment = comment,
        replies = repliesByRoot[comment.id].orEmpty(),
        repliesExpanded = expandedReplies[comment.id] == true,
        repliesLoading = replyLoading[comment.id] == true,
        replyHasMore = replyCursors[comment.id] != null,
        highlightedCommentId = highlightedCommentId.value,
        onDelete = remember(comments, coroutineScope, container, context, comment) {
          {
            // The comment is one of the remember keys, so a different comment at this position
            // gets a new callback, while recomposing the same comment reuses the existing one.
            deleteComment(
              comment, repliesByRoot, coroutineScope, comments, container, context)
          }
        },
        onReply = remember(comment) { SetReplyTargetAction(comment, replyTarget) },
        onToggleReplies = remember(comment, coroutineScope, container, mediaId, context) {
          {
            toggleReplies(
              expandedReplies, comment, coroutineScope, repliesByRoot, replyLoading,
              replyCursors, container, mediaId, context)
          }
        },
        onLoadMoreReplies = remember(coroutineScope, container, mediaId, context, comment) {
          {
            loadMoreReplies(
              coroutineScope, comment, replyLoading, replyCursors, container,
              mediaId, repliesByRoot, expandedReplies, context)
          }
        },
        onReact = remember(comments, coroutineScope, container, context, comment) {
          { emoji ->
            reactToComment(
              comment, repliesByRoot, coroutineScope, comments, container, context, emoji)
          }
        },
        onCancelReply = remember { { replyTarget.value = null } },
        onLikeReply = remember(comments, coroutineScope, container, context, comment) {
          // The toggler object is passed as the callback itself rather than wrapped in a lambda,
          // and it is remembered with the same keys as onDelete and onReact.
          ReplyLikeToggler(comment, repliesByRoot, coroutineScope, comments, container, context)
        },
    )
  }
}
