package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.MediaCommentDto
import kotlinx.coroutines.CoroutineScope

/**
 * Takes a comment out of the sheet: from the top-level list together with its loaded replies, or
 * from its thread when it is a reply. The backend offers no comment removal, so nothing is sent.
 */
internal fun deleteComment(
    comment: MediaCommentDto,
    repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    scope: CoroutineScope,
    comments: MutableState<List<MediaCommentDto>>,
    container: AppContainer,
    context: Context,
) {
    comments.value = comments.value.filterNot { it.id == comment.id }
    repliesByRoot.remove(comment.id)
    val rootId = comment.threadRootId?.takeIf { it != comment.id } ?: comment.parentId ?: return
    repliesByRoot[rootId] = repliesByRoot[rootId].orEmpty().filterNot { it.id == comment.id }
}
