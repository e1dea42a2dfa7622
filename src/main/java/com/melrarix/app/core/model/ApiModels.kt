/*
 * Updates stats to a new following state and adjusts the follower count to match.
 */
package com.melrarix.app.core.model

fun mergeFollowingState(stats: UserStatsResponse, nextFollowing: Boolean): UserStatsResponse {
    // Repeating the current state adds 0; following adds 1, unfollowing subtracts 1.
    val followersDelta = when {
        stats.isFollowing == nextFollowing -> 0
        nextFollowing -> 1
        else -> -1
    }
    // Count is clamped at zero, so unfollowing with 0 followers stays 0.
    return stats.copy(
        isFollowing = nextFollowing,
        followers = (stats.followers + followersDelta).coerceAtLeast(0),
    )
}
