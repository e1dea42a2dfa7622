/*
 * A nullable ok flag plus invite links, with the list defaulting to empty.
 */
package com.melrarix.app.core.model

data class InviteLinksResponseDto(
    val ok: Boolean? = null,
    val links: List<InviteLinkDto> = emptyList()
)
