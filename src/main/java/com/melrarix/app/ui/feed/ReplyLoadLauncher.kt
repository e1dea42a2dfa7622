/*
 * Packages what loadReplies needs for one comment into a no-argument function object. Calling it
 * launches a coroutine in the given scope, which requests that comment's replies with the final
 * flag false. The snapshot maps are the caller's own instances, passed by reference.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CommentCursorDto
import com.melrarix.app.core.model.MediaCommentDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReplyLoadLauncher(
    private val scope: CoroutineScope,
    private val comment: MediaCommentDto,
    private val replyLoading: SnapshotStateMap<Int, Boolean>,
    private val replyCursors: SnapshotStateMap<Int, CommentCursorDto?>,
    private val container: AppContainer,
    private val mediaId: Int,
    private val repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    private val expandedReplies: SnapshotStateMap<Int, Boolean>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // invoke returns without waiting for the load. The launched job is not kept, so its
        // lifetime follows scope, and repeated calls each start a separate load.
        scope.launch {
            // First page of replies for this comment's thread
            loadReplies(
                replyLoading,
                replyCursors,
                container,
                mediaId,
                repliesByRoot,
                expandedReplies,
                context,
                comment.id,
                false
            )
        }
    }
}
