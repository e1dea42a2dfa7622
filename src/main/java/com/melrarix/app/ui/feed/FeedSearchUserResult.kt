/*
 * Pairs a found user with their stats, which may be null.
 */
package com.melrarix.app.ui.feed

import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.model.UserStatsResponse

internal data class FeedSearchUserResult(
    val user: UserDto,
    val stats: UserStatsResponse?,
)
