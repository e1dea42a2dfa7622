/*
 * Wraps a single invite link; ok defaults to null when not given.
 */
package com.melrarix.app.core.model

data class ContactInviteLinkResponseDto(
    val ok: Boolean? = null,
    val link: ContactInviteLinkDto
)
