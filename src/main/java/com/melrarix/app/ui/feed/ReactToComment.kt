package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.MediaCommentDto
import kotlinx.coroutines.CoroutineScope

/**
 * A reaction on a top-level comment is its like: the server keeps one like a user per comment,
 * whatever emoji was picked, so the emoji only chooses what the button shows.
 */
internal fun reactToComment(
    comment: MediaCommentDto,
    repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    scope: CoroutineScope,
    comments: MutableState<List<MediaCommentDto>>,
    container: AppContainer,
    context: Context,
    emoji: String,
) {
    CommentLikeAction(comment, repliesByRoot, scope, comments, container, context).invoke()
}
