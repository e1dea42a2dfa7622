/*
 * Adapts a per-gift content-type function into an index-based lookup over a fixed gift list.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChannelGiftItemDto

private class ChannelGiftsGridContentTypeAt(
    private val contentType: (ChannelGiftItemDto) -> Any?,
    private val items: List<ChannelGiftItemDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
