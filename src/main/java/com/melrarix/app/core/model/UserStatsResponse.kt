/*
 * Carries a user's follower, following, like and repost counts, plus a following flag.
 */
package com.melrarix.app.core.model

data class UserStatsResponse(
    val followers: Int = 0,
    val following: Int = 0,
    val likes: Int = 0,
    val reposts: Int = 0,
    val isFollowing: Boolean = false,
)
