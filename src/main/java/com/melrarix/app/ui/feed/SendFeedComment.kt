/*
 * Posts a comment or reply and merges the result into shared Compose state. isSending is raised
 * first and reset at each of the three returns. A failed post shows an error toast. A non-positive
 * id shows a moderation toast and clears the input without changing the list. Otherwise the count
 * is bumped and the full comment is fetched, then put at the head of the top-level list or of its
 * root's replies, with loadComments as the fallback.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CommentCursorDto
import com.melrarix.app.core.model.CreateMediaCommentRequest
import com.melrarix.app.core.model.MediaCommentDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun sendFeedComment(
    container: AppContainer,
    mediaId: Int,
    text: String,
    context: Context,
    inputText: MutableState<String>,
    replyTarget: MutableState<MediaCommentDto?>,
    isSending: MutableState<Boolean>,
    totalCount: MutableState<Int>,
    comments: MutableState<List<MediaCommentDto>>,
    repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    expandedReplies: SnapshotStateMap<Int, Boolean>,
    onCommentCountChanged: (Int) -> Unit,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    nextCursor: MutableState<CommentCursorDto?>,
) {
    isSending.value = true
    val created = runCatching {
        container.api.addMediaComment(
            mediaId,
            CreateMediaCommentRequest(
                text = text,
                parentId = replyTarget.value?.id,
            ),
        )
    }.getOrElse { e ->
        Toast.makeText(context, ApiErrorParser.toMessage(e), Toast.LENGTH_SHORT).show()
        isSending.value = false
        return
    }

    // A non-positive id means the comment is held for moderation
    if (created.id <= 0L) {
        Toast.makeText(context, FeedL10n.commentsSentForReview(), Toast.LENGTH_SHORT).show()
        inputText.value = ""
        replyTarget.value = null
        isSending.value = false
        return
    }

    totalCount.value += 1
    onCommentCountChanged(totalCount.value)

    // Ids outside 1..Int.MAX_VALUE give null, e.g. 3000000000 gives null, which skips the detail
    // fetch and leads to a full reload.
    val createdId = created.id.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.toInt()
    val detail = createdId?.let { commentId ->
        runCatching { container.api.mediaComment(commentId).comment }.getOrNull()
    }

    if (detail != null) {
        val target = replyTarget.value
        if (target == null) {
            comments.value = listOf(detail) + comments.value
        } else {
            // Replies are filed under a top-level root. Replying to a reply whose parentId is 7
            // uses 7, and replying to comment 7 itself also uses 7.
            val rootId = target.parentId ?: target.id
            val parentIndex = comments.value.indexOfFirst { it.id == rootId }
            // When the root is not among the loaded top-level comments, another page is fetched
            // with append = true instead of inserting locally.
            if (parentIndex == -1) {
                loadComments(
                    mediaId = mediaId,
                    context = context,
                    container = container,
                    comments = comments,
                    isLoading = isLoading,
                    isLoadingMore = isLoadingMore,
                    nextCursor = nextCursor,
                    append = true,
                )
            } else {
                val parent = comments.value[parentIndex]
                // A null repliesCount counts as 0, so the first reply makes it 1.
                val nextParent = parent.copy(repliesCount = (parent.repliesCount ?: 0) + 1)
                val nextComments = comments.value.toMutableList()
                nextComments[parentIndex] = nextParent
                comments.value = nextComments

                val currentReplies = repliesByRoot[rootId].orEmpty()
                repliesByRoot[rootId] = listOf(detail) + currentReplies
                expandedReplies[rootId] = true
            }
        }
    } else {
        // Without the created comment's details, the list reloads from the start with append =
        // false.
        loadComments(
            mediaId = mediaId,
            context = context,
            container = container,
            comments = comments,
            isLoading = isLoading,
            isLoadingMore = isLoadingMore,
            nextCursor = nextCursor,
            append = false,
        )
    }

    // The input and reply target are cleared only after a successful post, so a failed post keeps
    // the typed text.
    inputText.value = ""
    replyTarget.value = null
    isSending.value = false
}
