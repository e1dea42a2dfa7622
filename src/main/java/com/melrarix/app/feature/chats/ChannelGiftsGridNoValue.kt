/*
 * A shared function that ignores its argument and always returns null.
 */
package com.melrarix.app.feature.chats

private object ChannelGiftsGridNoValue : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
