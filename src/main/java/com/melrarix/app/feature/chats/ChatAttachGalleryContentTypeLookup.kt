/*
 * Maps a grid index to a content type by applying contentType to items[index].
 */
package com.melrarix.app.feature.chats

private class ChatAttachGalleryContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
