/*
 * Turns a content-type function that takes an item into one that takes a list index, by looking up
 * the item first.
 */
package com.melrarix.app.ui.feed

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
