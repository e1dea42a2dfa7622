/*
 * Holds a group's profile, where only id must be given.
 */
package com.melrarix.app.core.model

/**
 * membersCount is stored apart from members and is never computed from that list.
 */
data class GroupProfileDto(
    val id: Int,
    val publicId: String? = null,
    val username: String? = null,
    val name: String? = null,
    val description: String? = null,
    val avatar: String? = null,
    val createdAt: String? = null,
    val myRole: String? = null,
    val members: List<GroupMemberDto> = emptyList(),
    val membersCount: Int? = null
)
