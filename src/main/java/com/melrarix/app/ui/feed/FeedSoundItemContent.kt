/*
 * Renders one sound tile in a lazy grid from the item at the given index. The tile is highlighted
 * when its id equals the current original media id. A tap writes that item into the shared
 * selection state for other code to observe.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.ProfileMediaItemDto

internal class FeedSoundItemContent(
    private val items: List<ProfileMediaItemDto>,
    private val originalMediaIdState: MutableState<Int?>,
    private val selectedMediaItemState: MutableState<ProfileMediaItemDto?>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val dto = items[index]
        val id = dto.id
        val originalId = originalMediaIdState.value
        // A null original id highlights no tile.
        val isSelected = originalId != null && id == originalId
        FeedSoundMediaTile(
            item = dto,
            isSelected = isSelected,
            onClick = { selectedMediaItemState.value = dto },
        )
    }
}
