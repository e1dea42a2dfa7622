package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.MediaCommentDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Likes or unlikes a comment: the heart and count change at once, and go back if the server turns
 * the change down. rootId null means a top-level comment; otherwise the reply is patched in the
 * replies of that thread root.
 */
internal fun toggleCommentLike(
    repliesByRoot: SnapshotStateMap<Int, List<MediaCommentDto>>,
    scope: CoroutineScope,
    commentsState: MutableState<List<MediaCommentDto>>,
    container: AppContainer,
    context: Context,
    comment: MediaCommentDto,
    rootId: Int?,
) {
    val liked = !comment.liked
    val changed = comment.copy(liked = liked, likesCount = (comment.likesCount + if (liked) 1 else -1).coerceAtLeast(0))
    val put: (MediaCommentDto) -> Unit = { value ->
        if (rootId == null) {
            commentsState.value = commentsState.value.map { if (it.id == value.id) value else it }
        } else {
            repliesByRoot[rootId] = repliesByRoot[rootId].orEmpty().map { if (it.id == value.id) value else it }
        }
    }
    put(changed)
    scope.launch {
        runCatching {
            if (liked) container.api.likeMediaComment(comment.id) else container.api.unlikeMediaComment(comment.id)
        }.onFailure {
            put(comment)
            Toast.makeText(context, FeedL10n.commentsLikeFailed(), Toast.LENGTH_SHORT).show()
        }
    }
}
