/*
 * Draws one user search hit as a full-width row. A text column takes the remaining width, and on
 * the right sits a follow button unless the row is the current user's. Tapping the row and tapping
 * the button call separate callbacks, so the caller decides what each does; the row only reads
 * result and never changes it.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.ui.profile.ProfileFollowListL10n

/**
 * A user found by the search: name, @username and followers; a tap opens the profile, the button
 * follows or unfollows (not on one's own row).
 */
@Composable
internal fun FeedSearchUserRow(
    result: FeedSearchUserResult,
    currentUserId: Int,
    onToggleFollow: () -> Unit,
    onOpenProfile: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val user = result.user
    Row(
        modifier.fillMaxWidth().clickable(onClick = onOpenProfile).padding(vertical = 8.dp).testTag("feed_search_user_${user.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            // The title falls back from display name to username to a fixed label, so a user with
            // no profile shows the fallback label, and the second line then reads "@" with nothing
            // after it.
            Text(user.profile?.name ?: user.profile?.username ?: FeedL10n.searchFallbackUser(), style = MaterialTheme.typography.titleSmall)
            Text(
                "@${user.profile?.username.orEmpty()} · ${result.stats?.followers ?: 0} ${ProfileFollowListL10n.followers()}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Comparing ids hides the button on the current user's own row, since there is no one to
        // follow there.
        if (user.id != currentUserId) {
            val tag = Modifier.testTag("feed_search_follow_${user.id}")
            // Only an explicit true shows the outlined Following button. Null stats or false give
            // the filled Follow button, and both buttons call the same toggle.
            if (result.stats?.isFollowing == true) {
                OutlinedButton(onClick = onToggleFollow, modifier = tag) { Text(ProfileFollowListL10n.followingState()) }
            } else {
                Button(onClick = onToggleFollow, modifier = tag) { Text(ProfileFollowListL10n.follow()) }
            }
        }
    }
}
