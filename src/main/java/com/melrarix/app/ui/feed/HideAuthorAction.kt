/*
 * Hides a user's content on the server, then updates the Compose feed state and shows a toast for
 * either outcome.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.network.ApiErrorParser

suspend fun hideAuthorAction(
    container: AppContainer,
    ownerId: Int,
    context: Context,
    items: MutableState<List<ProfileMediaItemDto>>,
    fullscreenItem: MutableState<ProfileMediaItemDto?>,
    commentsTargetId: MutableState<Int?>,
    menuTargetId: MutableState<Int?>
) {
    // runCatching catches every exception from the call, so a network error never reaches the
    // caller, and local state changes only in onSuccess.
    runCatching { container.api.hideUserContent(ownerId) }
        .onSuccess {
            removeOwnerEverywhere(items, fullscreenItem, commentsTargetId, menuTargetId, ownerId)
            Toast.makeText(context, FeedL10n.reportHideAuthorMessage(), Toast.LENGTH_SHORT).show()
        }
        .onFailure { Toast.makeText(context, ApiErrorParser.toMessage(it), Toast.LENGTH_SHORT).show() }
}
