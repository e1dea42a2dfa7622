/*
 * Returns key(index, item) for an index; out-of-range indexes throw.
 */
package com.melrarix.app.feature.chats

class IndexedItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
