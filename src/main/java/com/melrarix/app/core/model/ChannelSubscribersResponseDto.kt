/*
 * Sorts group members into all, trial and grace lists, each empty unless passed.
 */
package com.melrarix.app.core.model

data class ChannelSubscribersResponseDto(
    val all: List<com.melrarix.app.core.model.GroupMemberDto> = emptyList(),
    val trial: List<com.melrarix.app.core.model.GroupMemberDto> = emptyList(),
    val grace: List<com.melrarix.app.core.model.GroupMemberDto> = emptyList()
)
