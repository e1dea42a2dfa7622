/*
 * Key function that returns null for every item, so it supplies no custom key.
 */
package com.melrarix.app.ui.feed

internal class NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
