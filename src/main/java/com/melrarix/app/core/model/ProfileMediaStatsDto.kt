/*
 * Engagement counts default to zero; only score is nullable, defaulting to null.
 */
package com.melrarix.app.core.model

data class ProfileMediaStatsDto(
    val likesCount: Int = 0,
    val commentsCount: Int = 0,
    val viewsCount: Int = 0,
    val score: Double? = null,
    val repostsCount: Int = 0,
)
