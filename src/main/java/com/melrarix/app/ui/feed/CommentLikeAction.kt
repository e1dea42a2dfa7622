/*
 * Wraps the like toggle for one comment as a () -> Unit object, so a click handler can hold it.
 * Invoking it forwards the comment, the comment list state, the replies map, the scope, the
 * container and the context to toggleCommentLike.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.MediaCommentDto
import kotlinx.coroutines.CoroutineScope

internal class CommentLikeAction(
    private val comment: MediaCommentDto,
    private val repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    private val scope: CoroutineScope,
    private val commentsState: MutableState<List<MediaCommentDto>>,
    private val container: AppContainer,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // rootId is always null in this action, even when the comment is itself a reply.
        toggleCommentLike(
            repliesByRoot = repliesByRoot,
            scope = scope,
            commentsState = commentsState,
            container = container,
            context = context,
            comment = comment,
            rootId = null,
        )
    }
}
