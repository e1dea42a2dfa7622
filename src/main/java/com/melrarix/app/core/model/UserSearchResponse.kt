/*
 * Wraps the list of users returned by a user search.
 */
package com.melrarix.app.core.model

data class UserSearchResponse(
    val users: List<UserDto> = emptyList(),
)
