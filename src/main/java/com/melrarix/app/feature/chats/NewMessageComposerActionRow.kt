/*
 * Shows one composer action as a full-width tappable row. The row has the action's icon, its title
 * and an optional subtitle, and a tap calls onClick.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** One action of the new-message composer (new group, contact by code, ...): icon, title, subtitle; a tap opens its flow. */
@Composable
internal fun NewMessageComposerActionRow(action: NewMessageComposerAction, onClick: () -> Unit) {
    // The test tag is built from action.key. The composer screen sets that key to a
    // CreateMenuRoute name, so a tag reads like "create_menu_CreateGroup".
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 12.dp)
            .testTag("create_menu_${action.key}"),
    ) {
        // The icon has no content description, because the title text next to it already names the
        // action.
        Icon(action.icon, contentDescription = null, tint = action.tint)
        Column {
            Text(action.title, style = MaterialTheme.typography.titleMedium)
            // A null subtitle leaves only the title in the column, so the row gets shorter.
            action.subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
