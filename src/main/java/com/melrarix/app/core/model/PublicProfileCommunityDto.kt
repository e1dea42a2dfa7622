/*
 * Holds one community shown on a public profile. Only id and owner must be given; every other
 * field is nullable and defaults to null.
 */
package com.melrarix.app.core.model

data class PublicProfileCommunityDto(
    val id: Int,
    val name: String? = null,
    val description: String? = null,
    val avatar: String? = null,
    val visibility: String? = null,
    val createdAt: String? = null,
    val showPaidBadge: Boolean? = null,
    val membersCount: Int? = null,
    val isMember: Boolean? = null,
    val isBlocked: Boolean? = null,
    val owner: PublicProfileCommunityOwnerDto
)
