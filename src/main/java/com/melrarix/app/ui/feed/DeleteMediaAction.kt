/*
 * Deletes a media item through container.api.deleteMedia, then updates UI state on success or
 * shows a short toast with the parsed error on failure. The class passes the deleted id to a
 * callback and then dismisses. The top-level function instead clears the id from the list and from
 * the fullscreen, comments and menu states via removeMediaEverywhere.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.network.ApiErrorParser

internal class DeleteMediaAction(
    private val container: AppContainer,
    private val currentItem: ProfileMediaItemDto,
    private val onItemDeleted: (Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val context: Context,
) {
    suspend operator fun invoke() {
        runCatching { container.api.deleteMedia(currentItem.id) }
            .onSuccess {
                // The deleted id is reported before onDismiss runs, and neither runs if the
                // request throws.
                onItemDeleted(currentItem.id)
                onDismiss()
            }
            .onFailure { error ->
                Toast.makeText(context, ApiErrorParser.toMessage(error), Toast.LENGTH_SHORT).show()
            }
    }
}

suspend fun deleteMediaAction(
    container: AppContainer,
    targetId: Int,
    items: MutableState<List<ProfileMediaItemDto>>,
    fullscreenItem: MutableState<ProfileMediaItemDto?>,
    commentsTargetId: MutableState<Int?>,
    menuTargetId: MutableState<Int?>,
    context: Context
) {
    runCatching { container.api.deleteMedia(targetId) }
        .onSuccess {
            removeMediaEverywhere(items, fullscreenItem, commentsTargetId, menuTargetId, targetId)
        }
        .onFailure { Toast.makeText(context, ApiErrorParser.toMessage(it), Toast.LENGTH_SHORT).show() }
}
