package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.ProfileMediaItemDto

/** Drops a video from the list and closes whatever was open on it (full screen, comments, menu). */
internal fun removeMediaEverywhere(
    items: MutableState<List<ProfileMediaItemDto>>,
    fullscreenItem: MutableState<ProfileMediaItemDto?>,
    commentsTargetId: MutableState<Int?>,
    menuTargetId: MutableState<Int?>,
    mediaId: Int,
) {
    items.value = items.value.filterNot { it.id == mediaId }
    if (fullscreenItem.value?.id == mediaId) fullscreenItem.value = null
    if (commentsTargetId.value == mediaId) commentsTargetId.value = null
    if (menuTargetId.value == mediaId) menuTargetId.value = null
}
