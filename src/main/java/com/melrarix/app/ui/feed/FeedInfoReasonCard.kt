/*
 * Lays out one reason as a row: a tinted icon, a 12 dp gap, then a column with the title above its
 * smaller body text.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One reason in the "why this video" sheet: an accent icon beside a title and its explanation. */
@Composable
internal fun FeedInfoReasonCard(icon: ImageVector, accent: Color, title: String, body: String) {
    Row {
        // With a null content description the icon is decorative, so accessibility services read
        // only the title and body.
        Icon(imageVector = icon, contentDescription = null, tint = accent)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(text = title, style = MaterialTheme.typography.titleSmall)
            Text(text = body, style = MaterialTheme.typography.bodySmall)
        }
    }
}
