/*
 * Draws one row of a followers or following list. The row shows the display name and handle, plus
 * either a marker for yourself or a follow button. Taps are only reported through onOpen and
 * onToggleFollow. The caller owns the user data and must pass an updated isFollowing for the
 * button to change.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import com.melrarix.app.core.model.FollowUserDto

/** One followers/following entry: name and @username open the profile; the button (not on yourself) toggles the follow. */
@Composable
internal fun FollowUserRow(
    user: FollowUserDto,
    currentUserId: Int,
    onOpen: () -> Unit,
    onToggleFollow: () -> Unit,
) {
    // The test tags carry the user id, so UI tests can find each row and its button per user.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("follow_user_${user.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to the username when there is no name, and to an empty string when both
            // are missing.
            Text(user.name ?: user.username.orEmpty(), style = MaterialTheme.typography.titleSmall)
            user.username?.let { Text("@$it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // This is checked before isFollowing, so your own entry shows the marker instead of a
        // follow button, whatever that flag holds.
        if (user.id == currentUserId) {
            Text(ProfileFollowListL10n.myProfile(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (user.isFollowing) {
            OutlinedButton(onClick = onToggleFollow, modifier = Modifier.testTag("follow_toggle_${user.id}")) {
                Text(ProfileFollowListL10n.followingState())
            }
        } else {
            Button(onClick = onToggleFollow, modifier = Modifier.testTag("follow_toggle_${user.id}")) {
                Text(ProfileFollowListL10n.follow())
            }
        }
    }
}
