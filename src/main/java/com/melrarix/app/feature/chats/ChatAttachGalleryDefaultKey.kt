/*
 * Key function that ignores its argument and always returns null.
 */
package com.melrarix.app.feature.chats

internal object ChatAttachGalleryDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
