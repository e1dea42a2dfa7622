/*
 * Builds a lazy-list key for an index from that index and its item.
 */
package com.melrarix.app.ui.feed

// Extracted from inline lambda
class FeedSearchTopTabKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
