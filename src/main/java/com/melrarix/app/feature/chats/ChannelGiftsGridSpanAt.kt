/*
 * Adapts a per-gift span function into an index-based span callback, passing the grid's span scope
 * through unchanged; an out-of-range index throws from the list lookup.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.melrarix.app.core.model.ChannelGiftItemDto

private class ChannelGiftsGridSpanAt(
    private val span: (LazyGridItemSpanScope, ChannelGiftItemDto) -> GridItemSpan,
    private val items: List<ChannelGiftItemDto>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
