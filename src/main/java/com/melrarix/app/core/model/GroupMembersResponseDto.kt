/*
 * Wraps member records in a list that defaults to empty when no list is supplied.
 */
package com.melrarix.app.core.model

data class GroupMembersResponseDto(
    val members: List<GroupMemberDto> = emptyList(),
)
