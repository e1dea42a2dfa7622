/*
 * Provides a suspend entry point that forwards all of its arguments unchanged to loadComments,
 * fixing the final flag to false, and adds no logic of its own.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.CommentCursorDto
import com.melrarix.app.core.model.MediaCommentDto

/**
 * It must be called from a coroutine. The loading flags, cursor and comment list are Compose
 * states passed by reference, so any writes loadComments makes to them are seen by whatever reads
 * them.
 */
internal suspend fun loadCommentsPage(
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    nextCursor: MutableState<CommentCursorDto?>,
    container: AppContainer,
    mediaId: Int,
    comments: MutableState<List<MediaCommentDto>>,
    context: Context
) {
    // First page of comments, replacing any loaded ones
    loadComments(
        isLoading,
        isLoadingMore,
        nextCursor,
        container,
        mediaId,
        comments,
        context,
        false
    )
}
