/*
 * Renders one gallery grid cell: it looks up the item by index, marks it selected when its uri
 * string is in selectedUris, and toggles it on click.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class ChatAttachGalleryItemContent(
    private val items: List<Any?>,
    private val selectedUris: Set<String>,
    private val onToggleSelection: (ChatAttachHubMediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if the element at index is null or not a ChatAttachHubMediaItem.
        val item = items[index] as ChatAttachHubMediaItem
        // Compares the uri as a string, since the selection is a Set<String>.
        val isSelected = item.uri.toString() in selectedUris
        ChatAttachMediaTile(
            item = item,
            isSelected = isSelected,
            onClick = { onToggleSelection(item) },
        )
    }
}
