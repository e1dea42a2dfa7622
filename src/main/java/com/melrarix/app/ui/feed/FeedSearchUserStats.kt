/*
 * Pairs a user's id with their stats, or with null if the stats request fails.
 */
package com.melrarix.app.ui.feed

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto

internal suspend fun fetchUserStats(user: UserDto, container: AppContainer) =
    user.id to runCatching { container.api.userStats(user.id) }.getOrNull()
