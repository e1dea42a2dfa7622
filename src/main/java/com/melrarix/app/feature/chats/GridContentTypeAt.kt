/*
 * Turns a per-item content-type lambda into a lookup by index over items.
 */
package com.melrarix.app.feature.chats

class GridContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
