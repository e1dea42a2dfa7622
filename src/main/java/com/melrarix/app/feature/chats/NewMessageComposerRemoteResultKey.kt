/*
 * Looks up the item at an index and passes the index and the item to the key function, which
 * produces the list key.
 */
package com.melrarix.app.feature.chats

import kotlin.jvm.internal.Lambda

class NewMessageComposerRemoteResultKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
