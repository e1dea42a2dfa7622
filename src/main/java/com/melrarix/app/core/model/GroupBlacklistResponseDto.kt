/*
 * Wraps a list of GroupMemberDto entries, which is empty when none is given.
 */
package com.melrarix.app.core.model

data class GroupBlacklistResponseDto(
    val members: List<GroupMemberDto> = emptyList()
)
