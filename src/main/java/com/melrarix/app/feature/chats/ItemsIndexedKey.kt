/*
 * Adapts a key function taking index and item into a per-index key lookup.
 */
package com.melrarix.app.feature.chats

private class ItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
