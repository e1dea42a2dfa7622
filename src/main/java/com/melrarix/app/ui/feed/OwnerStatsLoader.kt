/*
 * Loads one owner's stats through the API and pairs them with the owner id. A thrown failure
 * becomes null stats and does not propagate.
 */
package com.melrarix.app.ui.feed

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserStatsResponse

internal class OwnerStatsLoader(
    private val ownerId: Int,
    private val container: AppContainer
) {
    suspend operator fun invoke(): Pair<Int, UserStatsResponse?> =
        ownerId to runCatching { container.api.userStats(ownerId) }.getOrNull()
}
