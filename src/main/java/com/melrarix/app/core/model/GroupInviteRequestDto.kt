/*
 * Describes one group invite, combining invite data with group and inviter details.
 */
package com.melrarix.app.core.model

/**
 * Only id, createdAt and groupId are required; every other field defaults to null, so callers must
 * handle its absence.
 */
data class GroupInviteRequestDto(
    val id: Int,
    val token: String? = null,
    val createdAt: String,
    val expiresAt: String? = null,
    val groupId: Int,
    val groupPublicId: String? = null,
    val groupName: String? = null,
    val groupDescription: String? = null,
    val groupAvatar: String? = null,
    val groupVisibility: String? = null,
    val groupType: String? = null,
    val inviterId: Int? = null,
    val inviterName: String? = null,
    val inviterUsername: String? = null,
    val inviterAvatar: String? = null
)
