/*
 * Maps a list index to the content type the given function assigns to that phone contact request.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.PhoneContactRequestDto

class PhoneRequestsItemsContentTypeLookup(
    private val contentType: (PhoneContactRequestDto) -> Any?,
    private val items: List<PhoneContactRequestDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
