/*
 * Draws one row of the users search list by passing the result at the index, the current user's id
 * and two click callbacks to FeedSearchUserRow.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FeedSearchUsersTabItemContent(private val items: List<FeedSearchUserResult>, private val currentUserId: Int, private val onToggleFollow: (FeedSearchUserResult) -> Unit, private val onOpenProfile: (FeedSearchUserResult) -> Unit) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val result = items[index]
        // The callbacks are remembered per callback and result, so each lambda stays the same
        // across recompositions until one of these changes.
        val onToggleUserFollow = remember(onToggleFollow, result) { { onToggleFollow(result) } }
        val onOpenUserProfile = remember(onOpenProfile, result) { { onOpenProfile(result) } }
        FeedSearchUserRow(result, currentUserId, onToggleUserFollow, onOpenUserProfile, Modifier.padding(horizontal = 16.dp))
    }
}
