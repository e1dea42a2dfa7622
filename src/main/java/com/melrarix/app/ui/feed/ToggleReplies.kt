package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CommentCursorDto
import com.melrarix.app.core.model.MediaCommentDto
import kotlinx.coroutines.CoroutineScope

/** Shows or hides a comment's replies, loading them when they are opened. */
internal fun toggleReplies(
    expandedReplies: SnapshotStateMap<Int, Boolean>,
    comment: MediaCommentDto,
    scope: CoroutineScope,
    repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    replyLoading: SnapshotStateMap<Int, Boolean>,
    replyCursors: SnapshotStateMap<Int, CommentCursorDto?>,
    container: AppContainer,
    mediaId: Int,
    context: Context,
) {
    ToggleRepliesAction(expandedReplies, comment, scope, repliesByRoot, replyLoading, replyCursors, container, mediaId, context).invoke()
}
