/*
 * Holds the invite result fields: ok flag, id, token, targeted flag, expiry string, group id and
 * state, all nullable and null by default.
 */
package com.melrarix.app.core.model

data class CreateGroupInviteResponseDto(
    val ok: Boolean? = null,
    val inviteId: Int? = null,
    val inviteToken: String? = null,
    val targeted: Boolean? = null,
    val expiresAt: String? = null,
    val groupId: Int? = null,
    val state: String? = null
)
