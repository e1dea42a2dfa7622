package com.melrarix.app.ui.feed

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.ProfileMediaStatsDto
import com.melrarix.app.core.model.ProfileMediaUserActionsDto
import com.melrarix.app.core.network.ApiErrorParser

/**
 * Toggles the like of mediaId on the server (launched through launch), then hands back items with
 * that item's liked flag and count updated from the server's answer; failures go to onError.
 */
internal fun toggleLike(
    items: List<ProfileMediaItemDto>,
    mediaId: Int,
    onItems: (List<ProfileMediaItemDto>) -> Unit,
    onError: (String) -> Unit,
    launch: (suspend () -> Unit) -> Unit,
    container: AppContainer,
) {
    launch {
        runCatching { container.api.likeMedia(mediaId) }
            .onSuccess { response ->
                onItems(
                    items.map { item ->
                        if (item.id != mediaId) return@map item
                        val wasLiked = item.userActions?.liked == true
                        val liked = response.liked ?: !wasLiked
                        val stats = item.stats ?: ProfileMediaStatsDto()
                        val delta = if (liked == wasLiked) 0 else if (liked) 1 else -1
                        item.copy(
                            userActions = (item.userActions ?: ProfileMediaUserActionsDto()).copy(liked = liked),
                            stats = stats.copy(likesCount = (stats.likesCount + delta).coerceAtLeast(0)),
                        )
                    },
                )
            }
            .onFailure { onError(ApiErrorParser.toMessage(it)) }
    }
}
