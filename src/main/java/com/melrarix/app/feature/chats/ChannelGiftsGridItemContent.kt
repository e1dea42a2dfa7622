/*
 * Draws the tile for the gift at a grid index, with a click handler bound to that gift.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import com.melrarix.app.core.model.ChannelGiftItemDto

internal class ChannelGiftsGridItemContent(
    private val items: List<ChannelGiftItemDto>,
    private val cellSize: Dp,
    private val onOpenGift: (ChannelGiftItemDto) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val gift = items[index]
        // Because the lambda is keyed on both the callback and the gift, it is reused across
        // recompositions until either one changes.
        val onClick = remember(onOpenGift, gift) { { onOpenGift(gift) } }
        ChannelGiftTile(gift = gift, cellSize = cellSize, onClick = onClick)
    }
}
