/*
 * Content type function that returns null for any item.
 */
package com.melrarix.app.feature.chats

private object NullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?) = null
}
