/*
 * Pairs an optional ok flag with a required invite link.
 */
package com.melrarix.app.core.model

data class InviteLinkResponseDto(
    val ok: Boolean? = null,
    val link: InviteLinkDto
)
