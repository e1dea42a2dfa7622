/*
 * Turns a per-gift key function into an index-based key lookup over the gift list.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChannelGiftItemDto

private class ChannelGiftsGridKeyAt(
    private val key: (ChannelGiftItemDto) -> Any,
    private val items: List<ChannelGiftItemDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
