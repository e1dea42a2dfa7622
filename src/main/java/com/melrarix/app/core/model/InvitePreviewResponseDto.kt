/*
 * Invite preview reply: an optional ok flag plus required invite and group parts.
 */
package com.melrarix.app.core.model

data class InvitePreviewResponseDto(
    val ok: Boolean? = null,
    val invite: InvitePreviewInviteDto,
    val group: InvitePreviewGroupDto,
)
