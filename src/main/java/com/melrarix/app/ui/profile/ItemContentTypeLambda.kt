/*
 * Maps a list index to the content type the given function returns for that item.
 */
package com.melrarix.app.ui.profile

internal class ItemContentTypeLambda(
    private val contentType: Function1<Any?,Any?>,
    private val items: List<Any?>
): Function1<Int,Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
