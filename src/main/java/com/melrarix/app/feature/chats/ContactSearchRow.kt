/*
 * Draws a Compose row for one user in the new-chat search, showing a title and, when there is one,
 * an @username. A tap anywhere on the row calls onClick.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.model.UserDto

/** A user found by the new-chat search: name and @username; a tap selects. */
@Composable
internal fun ContactSearchRow(user: UserDto, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("contact_search_${user.id}"),
    ) {
        // The title falls back from the profile name to the username, then to the fallback no-name
        // text.
        Text(user.profile?.name ?: user.profile?.username ?: ChatsL10n.fallbackNoName(), style = MaterialTheme.typography.titleMedium)
        // The @username line is drawn only when the profile has a username.
        user.profile?.username?.let { Text("@$it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}
