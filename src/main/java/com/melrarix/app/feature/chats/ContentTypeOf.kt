/*
 * Maps a list index to the content type that contentType gives for the item at that index.
 */
package com.melrarix.app.feature.chats

private class ContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
