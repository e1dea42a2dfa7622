/*
 * Returns null as the content type for every video row, after reading that row's item.
 */
package com.melrarix.app.ui.feed

internal class FeedSearchVideosTabContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
