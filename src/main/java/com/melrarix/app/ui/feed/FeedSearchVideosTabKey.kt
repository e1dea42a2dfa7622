/*
 * Builds each video row's lazy list key by passing the row's index and item to key.
 */
package com.melrarix.app.ui.feed

internal class FeedSearchVideosTabKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
