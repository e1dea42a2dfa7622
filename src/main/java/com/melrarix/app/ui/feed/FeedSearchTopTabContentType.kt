/*
 * Gives every index a null content type; reading items[index] still throws outside the list.
 */
package com.melrarix.app.ui.feed

// Extracted from inline lambda
class FeedSearchTopTabContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
