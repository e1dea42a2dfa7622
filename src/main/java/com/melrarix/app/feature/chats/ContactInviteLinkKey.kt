/*
 * Turns a per-link key function into an index-based key lookup by applying it to items[index].
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ContactInviteLinkDto

class ContactInviteLinkKey(
    private val key: (ContactInviteLinkDto) -> Any,
    private val items: List<ContactInviteLinkDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
