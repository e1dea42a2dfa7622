/*
 * Returns null for every input, giving all nickname items one shared content type.
 */
package com.melrarix.app.feature.chats

object NicknameRequestsNullContentType : (Any?) -> Nothing? {
    override fun invoke(content: Any?): Nothing? = null
}
