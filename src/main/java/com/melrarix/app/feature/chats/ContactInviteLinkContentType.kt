/*
 * Turns a per-link content-type function into an index-based lookup by applying it to
 * items[index]; an index outside the list throws.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ContactInviteLinkDto

class ContactInviteLinkContentType(
    private val contentType: (ContactInviteLinkDto) -> Any?,
    private val items: List<ContactInviteLinkDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
