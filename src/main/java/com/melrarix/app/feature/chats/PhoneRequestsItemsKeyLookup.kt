/*
 * Maps a list index to the key the given function derives from that phone contact request; an
 * index outside items throws.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.PhoneContactRequestDto

class PhoneRequestsItemsKeyLookup(
    private val key: (PhoneContactRequestDto) -> Any,
    private val items: List<PhoneContactRequestDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
