/*
 * Draws one muted, centred line of text across the full width, which the search screen's Users and
 * Videos tabs show when there is no query yet or no result.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A centred hint where a search list has nothing to show. */
@Composable
internal fun FeedSearchPlaceholder(text: String) {
    // Every placeholder carries the same test tag, so a UI test finds it by tag but must check the
    // text to tell the four hints apart.
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp).testTag("feed_search_placeholder"),
    )
}
