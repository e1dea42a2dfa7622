/*
 * Invite preview payload: invite and inviter must be given, while ok and viewer default to null.
 */
package com.melrarix.app.core.model

data class ContactInvitePreviewResponseDto(
    val ok: Boolean? = null,
    val invite: ContactInviteLinkDto,
    val inviter: ContactInvitePreviewInviterDto,
    val viewer: ContactInvitePreviewViewerDto? = null
)
