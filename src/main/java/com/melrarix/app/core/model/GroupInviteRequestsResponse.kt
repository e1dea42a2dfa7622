/*
 * Wraps a list of invite requests, defaulting to an empty list.
 */
package com.melrarix.app.core.model

data class GroupInviteRequestsResponse(
    val requests: List<GroupInviteRequestDto> = emptyList()
)
