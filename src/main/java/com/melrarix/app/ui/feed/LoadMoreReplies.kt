/*
 * Starts loading the next page of one comment's replies without suspending. All state is handed to
 * a ReplyLoadLauncher whose invoke is called at once, and the work runs in the given scope, so
 * this function returns before the page arrives.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CommentCursorDto
import com.melrarix.app.core.model.MediaCommentDto
import kotlinx.coroutines.CoroutineScope

/** Starts loading the next page of one thread's replies. */
internal fun loadMoreReplies(
    scope: CoroutineScope,
    comment: MediaCommentDto,
    replyLoading: SnapshotStateMap<Int, Boolean>,
    replyCursors: SnapshotStateMap<Int, CommentCursorDto?>,
    container: AppContainer,
    mediaId: Int,
    repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    expandedReplies: SnapshotStateMap<Int, Boolean>,
    context: Context,
) {
    ReplyLoadLauncher(scope, comment, replyLoading, replyCursors, container, mediaId, repliesByRoot, expandedReplies, context).invoke()
}
