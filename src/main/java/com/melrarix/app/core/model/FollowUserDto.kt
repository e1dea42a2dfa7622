/*
 * A user entry where only id is required, and the rest default to null or false.
 */
package com.melrarix.app.core.model

data class FollowUserDto(
    val id: Int,
    val publicId: String? = null,
    val username: String? = null,
    val name: String? = null,
    val avatar: String? = null,
    val isFollowing: Boolean = false
)
