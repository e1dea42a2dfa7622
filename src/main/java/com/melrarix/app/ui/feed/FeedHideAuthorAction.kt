/*
 * Hides one author's content on the server. Only if that call succeeds does it drop all of that
 * owner's items from the shared list, report each removed media id and the hidden author, and show
 * a toast. On failure it shows the parsed error instead.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun hideAuthorAndRemoveItems(
    context: Context,
    currentItems: MutableState<List<ProfileMediaItemDto>>,
    ownerId: Int,
    container: AppContainer,
    onItemRemoved: (mediaId: Int) -> Unit,
    onAuthorHidden: (userId: Int) -> Unit,
) {
    runCatching { container.api.hideUserContent(ownerId) }
        .onSuccess {
            // Ids are gathered before the list is replaced, so the callbacks still get every
            // removed item.
            val removedMediaIds = currentItems.value
                .filter { it.owner.id == ownerId }
                .map { it.id }
            val nextItems = currentItems.value.filterNot { it.owner.id == ownerId }
            currentItems.value = nextItems
            removedMediaIds.forEach { onItemRemoved(it) }
            onAuthorHidden(ownerId)
            Toast.makeText(context, FeedL10n.reportHideAuthorMessage(), Toast.LENGTH_SHORT).show()
        }
        .onFailure { Toast.makeText(context, ApiErrorParser.toMessage(it), Toast.LENGTH_SHORT).show() }
}
