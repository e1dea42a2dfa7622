/*
 * Maps a list index to the key that key computes for the item at that index.
 */
package com.melrarix.app.feature.chats

private class ItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
