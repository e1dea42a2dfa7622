/*
 * Toggles the reply thread under one comment. An expanded thread is collapsed at once by writing
 * false to its flag. Any other state launches loadReplies in the given scope, passing the shared
 * maps keyed by comment id, along with the container, media id and context.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CommentCursorDto
import com.melrarix.app.core.model.MediaCommentDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleRepliesAction(
    private val expandedReplies: SnapshotStateMap<Int, Boolean>,
    private val comment: MediaCommentDto,
    private val scope: CoroutineScope,
    private val repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    private val replyLoading: SnapshotStateMap<Int, Boolean>,
    private val replyCursors: SnapshotStateMap<Int, CommentCursorDto?>,
    private val container: AppContainer,
    private val mediaId: Int,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // A missing key counts as collapsed, so the first tap on a comment takes the load branch.
        // Collapsing writes only the flag and leaves the stored replies and cursor in place.
        if (expandedReplies[comment.id] == true) {
            expandedReplies[comment.id] = false
        } else {
            scope.launch {
                // isInitial is true when the map holds null or an empty list for this id, and it
                // is read inside the coroutine. Once any reply is stored for the id, a re-expand
                // passes initial = false.
                val isInitial = repliesByRoot[comment.id].isNullOrEmpty()
                loadReplies(
                    replyLoading = replyLoading,
                    replyCursors = replyCursors,
                    container = container,
                    mediaId = mediaId,
                    repliesByRoot = repliesByRoot,
                    expandedReplies = expandedReplies,
                    context = context,
                    rootId = comment.id,
                    initial = isInitial,
                )
            }
        }
    }
}
