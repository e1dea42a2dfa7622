/*
 * Maps a grid index to the key the lambda gives for that item.
 */
package com.melrarix.app.feature.chats

class GridKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
