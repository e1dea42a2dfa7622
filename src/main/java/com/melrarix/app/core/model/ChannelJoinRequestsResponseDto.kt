package com.melrarix.app.core.model

/** Pending join-request moderation. */
data class ChannelJoinRequestsResponseDto(
    val pending: List<GroupMemberDto> = emptyList(),
)
