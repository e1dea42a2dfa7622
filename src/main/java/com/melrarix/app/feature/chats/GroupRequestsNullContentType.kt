/*
 * Returns null for every input, so every group-invite item gets the same content type.
 */
package com.melrarix.app.feature.chats

object GroupRequestsNullContentType : (Any?) -> Nothing? {
    override fun invoke(content: Any?): Nothing? = null
}
