package com.melrarix.app.ui.feed

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A paragraph of the feed's info sheets. */
@Composable
internal fun FeedInfoIntro(text: String) {
    Text(text = text, style = MaterialTheme.typography.bodyMedium)
}
