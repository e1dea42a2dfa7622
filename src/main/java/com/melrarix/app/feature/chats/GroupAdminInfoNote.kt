/*
 * Shows an explanatory paragraph in the secondary text color under a group admin block.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Explanatory note under a group admin block. */
@Composable
internal fun GroupAdminInfoNote(text: String) {
    // The 16 dp horizontal padding lines the note up with the admin screen's rows.
    Text(
        text = text,
        style = GroupAdminTextStyles.detailSubtitle,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
