/*
 * Describes one invite link; only id is required.
 */
package com.melrarix.app.core.model

/**
 * usesCount defaults to zero, while the timestamps are kept as plain strings and default to null.
 */
data class InviteLinkDto(
    val id: Int,
    val groupId: Int? = null,
    val type: String? = null,
    val code: String? = null,
    val label: String? = null,
    val url: String? = null,
    val usesCount: Int = 0,
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val lastUsedAt: String? = null,
    val revokedAt: String? = null
)
