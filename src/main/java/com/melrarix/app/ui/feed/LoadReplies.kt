package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CommentCursorDto
import com.melrarix.app.core.model.MediaCommentDto

/**
 * Loads a page of a thread's replies and expands the thread: initial replaces the replies with the
 * first page, otherwise the page after the stored cursor is added (replies already shown are not
 * repeated). One load a thread at a time.
 */
internal suspend fun loadReplies(
    replyLoading: SnapshotStateMap<Int, Boolean>,
    replyCursors: SnapshotStateMap<Int, CommentCursorDto?>,
    container: AppContainer,
    mediaId: Int,
    repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    expandedReplies: SnapshotStateMap<Int, Boolean>,
    context: Context,
    rootId: Int,
    initial: Boolean,
) {
    if (replyLoading[rootId] == true) return
    replyLoading[rootId] = true
    val cursor = if (initial) null else replyCursors[rootId]
    runCatching { container.api.mediaComments(mediaId, cursor?.cursorId, cursor?.cursorCreatedAt, rootId) }
        .onSuccess { page ->
            val shown = if (initial) emptyList() else repliesByRoot[rootId].orEmpty()
            repliesByRoot[rootId] = shown + page.items.filter { new -> shown.none { it.id == new.id } }
            replyCursors[rootId] = page.nextCursor
            expandedReplies[rootId] = true
        }
        .onFailure { Toast.makeText(context, FeedL10n.commentsLoadFailed(), Toast.LENGTH_SHORT).show() }
    replyLoading[rootId] = false
}
