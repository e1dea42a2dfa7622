/*
 * Wraps a list of FollowUserDto entries, which is empty when none is given.
 */
package com.melrarix.app.core.model

data class FollowUsersResponse(
    val items: List<FollowUserDto> = emptyList()
)
