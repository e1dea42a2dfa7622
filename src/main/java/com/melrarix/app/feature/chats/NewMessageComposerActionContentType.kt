package com.melrarix.app.feature.chats

import kotlin.jvm.internal.Lambda

class NewMessageComposerActionContentType(
    private val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    // All rows share the same (null) content type.
    override fun invoke(index: Int): Any? {
        // The lookup makes an out-of-range index throw before null is returned.
        items[index]
        return null
    }
}
