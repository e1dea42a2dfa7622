/*
 * Wraps a list of invite links, empty by default, with an optional ok flag.
 */
package com.melrarix.app.core.model

data class ContactInviteLinksResponseDto(
    val ok: Boolean? = null,
    val links: List<ContactInviteLinkDto> = emptyList()
)
