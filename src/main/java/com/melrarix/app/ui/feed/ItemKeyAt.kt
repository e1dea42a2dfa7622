/*
 * Adapts a key function on items into one on list indices.
 */
package com.melrarix.app.ui.feed

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
