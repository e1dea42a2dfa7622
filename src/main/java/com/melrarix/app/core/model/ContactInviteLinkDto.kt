/*
 * Describes one invite link with its use counts and timestamps; only id, code and type lack
 * defaults.
 */
package com.melrarix.app.core.model

data class ContactInviteLinkDto(
    val id: Int,
    val code: String,
    val url: String? = null,
    val type: String,
    val maxUses: Int = 1,
    val usesCount: Int = 0,
    val remainingUses: Int = 0,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val lastUsedAt: String? = null,
    val revokedAt: String? = null
)
