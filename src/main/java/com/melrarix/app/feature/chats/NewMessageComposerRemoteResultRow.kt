/*
 * Shows one server search result as a tappable title row, with an optional subtitle. The result's
 * kind does not change how the row is drawn.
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

/** A user, group or channel the server found for the composer's query; a tap opens it. */
@Composable
internal fun NewMessageComposerRemoteResultRow(result: NewMessageComposerRemoteResult, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 10.dp)
            .testTag("composer_remote_${result.key}"),
    ) {
        Text(result.title, style = MaterialTheme.typography.titleMedium)
        // The subtitle is "" when the result has no username, and then only the title is shown.
        if (result.subtitle.isNotBlank()) Text(result.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
