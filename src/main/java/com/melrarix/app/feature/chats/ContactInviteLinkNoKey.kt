/*
 * Maps every invite link to null, so all items yield the same value.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ContactInviteLinkDto

object ContactInviteLinkNoKey : (ContactInviteLinkDto) -> Any? {
    override fun invoke(item: ContactInviteLinkDto): Any? = null
}
