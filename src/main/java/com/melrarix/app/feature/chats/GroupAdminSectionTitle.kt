/*
 * Draws a section heading in the meta label style and the secondary text color.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Caps heading above a block of the group admin screen. */
@Composable
internal fun GroupAdminSectionTitle(text: String) {
    // The larger top padding sets each section apart from the block above it; only the start edge
    // is padded horizontally.
    Text(
        text = text,
        style = GroupAdminTextStyles.metaLabel,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 6.dp),
    )
}
