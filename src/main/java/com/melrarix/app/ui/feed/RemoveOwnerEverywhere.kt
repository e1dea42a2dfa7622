package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.ProfileMediaItemDto

/** Drops every video of an author, closing whatever was open on one of them. */
internal fun removeOwnerEverywhere(
    items: MutableState<List<ProfileMediaItemDto>>,
    fullscreenItem: MutableState<ProfileMediaItemDto?>,
    commentsTargetId: MutableState<Int?>,
    menuTargetId: MutableState<Int?>,
    ownerId: Int,
) {
    items.value.filter { it.owner.id == ownerId }.forEach {
        removeMediaEverywhere(items, fullscreenItem, commentsTargetId, menuTargetId, it.id)
    }
}
