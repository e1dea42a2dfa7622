/*
 * Invite link creation request; with no arguments it sends type ONE_TIME and a null maxUses.
 */
package com.melrarix.app.core.model

data class ContactInviteLinkCreateRequestDto(
    val type: String = "ONE_TIME",
    val maxUses: Int? = null
)
