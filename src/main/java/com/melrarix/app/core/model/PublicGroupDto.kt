/*
 * Describes a group for public viewing, including the viewer's membership and block state and a
 * nested owner summary; only id is required, so callers must handle null in every other field.
 */
package com.melrarix.app.core.model

data class PublicGroupDto(
    val id: Int,
    val publicId: String? = null,
    val username: String? = null,
    val name: String? = null,
    val description: String? = null,
    val avatar: String? = null,
    val type: String? = null,
    val visibility: String? = null,
    val createdAt: String? = null,
    val membersCount: Int? = null,
    val isMember: Boolean? = null,
    val membershipState: String? = null,
    val isBlocked: Boolean? = null,
    val owner: PublicGroupOwnerDto? = null,
)
