/*
 * Packages a comment's shared state into a function object. Given a reply, it hands that reply to
 * toggleCommentLike along with the comment's id, so a caller expecting a plain one-argument
 * callback can use it.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.MediaCommentDto
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor keeps references to the caller's map and states rather than copies.
 */
internal class ReplyLikeToggler(
    private val comment: MediaCommentDto,
    private val repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    private val scope: CoroutineScope,
    private val commentsDelegate: MutableState<List<MediaCommentDto>>,
    private val container: AppContainer,
    private val context: Context
) : (MediaCommentDto) -> Unit {
    override fun invoke(reply: MediaCommentDto) {
        // The tapped reply and this instance's comment.id are passed as separate arguments, so one
        // toggler can serve every reply under the same comment.
        toggleCommentLike(
            repliesByRoot,
            scope,
            commentsDelegate,
            container,
            context,
            reply,
            comment.id
        )
    }
}
