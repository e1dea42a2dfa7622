/*
 * Returns null for every input, so all phone request items share one content type.
 */
package com.melrarix.app.feature.chats

object PhoneRequestsNullContentType : (Any?) -> Nothing? {
    override fun invoke(content: Any?): Nothing? = null
}
