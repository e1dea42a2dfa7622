package com.melrarix.app.feature.chats

/**
 * Key function that returns null for every item it is given.
 */
object NullGridKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
