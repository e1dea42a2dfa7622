package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CommentCursorDto
import com.melrarix.app.core.model.MediaCommentDto

/**
 * Loads a video's top-level comments: the first page replaces the list, append fetches the page
 * after nextCursor (or, with no cursor, reloads the first page and keeps comments it lacks).
 */
internal suspend fun loadComments(
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    nextCursor: MutableState<CommentCursorDto?>,
    container: AppContainer,
    mediaId: Int,
    comments: MutableState<List<MediaCommentDto>>,
    context: Context,
    append: Boolean,
) {
    val busy = if (append) isLoadingMore else isLoading
    if (busy.value) return
    busy.value = true
    val cursor = if (append) nextCursor.value else null
    runCatching { container.api.mediaComments(mediaId, cursor?.cursorId, cursor?.cursorCreatedAt) }
        .onSuccess { page ->
            comments.value = if (append) {
                comments.value + page.items.filter { new -> comments.value.none { it.id == new.id } }
            } else {
                page.items
            }
            nextCursor.value = page.nextCursor
        }
        .onFailure { Toast.makeText(context, FeedL10n.commentsLoadFailed(), Toast.LENGTH_SHORT).show() }
    busy.value = false
}
