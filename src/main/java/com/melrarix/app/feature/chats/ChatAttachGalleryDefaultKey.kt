package com.melrarix.app.feature.chats

/**
 * Always returns null for any argument; the Nothing? return type allows no other value.
 */
internal object ChatAttachGalleryDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p0: Any?): Nothing? = null
}
