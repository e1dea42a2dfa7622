package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.ProfileMediaItemDto

/** Puts an updated item in place of the one with its id in the list, then tells the owner. */
internal fun publishItem(
    onItemChanged: (ProfileMediaItemDto) -> Unit,
    currentItems: MutableState<List<ProfileMediaItemDto>>,
    item: ProfileMediaItemDto,
) {
    currentItems.value = currentItems.value.map { if (it.id == item.id) item else it }
    onItemChanged(item)
}
