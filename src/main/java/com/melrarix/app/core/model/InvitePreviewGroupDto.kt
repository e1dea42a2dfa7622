/*
 * Group details shown in an invite preview: only id is required, every other field is nullable and
 * defaults to null, and the owner is nested as InvitePreviewGroupOwnerDto.
 */
package com.melrarix.app.core.model

data class InvitePreviewGroupDto(
    val id: Int,
    val publicId: String? = null,
    val username: String? = null,
    val name: String? = null,
    val description: String? = null,
    val avatar: String? = null,
    val visibility: String? = null,
    val createdAt: String? = null,
    val type: String? = null,
    val discussionForId: Int? = null,
    val membersCount: Int? = null,
    val isMember: Boolean? = null,
    val membershipState: String? = null,
    val isPaid: Boolean? = null,
    val showPaidBadge: Boolean? = null,
    val owner: InvitePreviewGroupOwnerDto? = null
)
