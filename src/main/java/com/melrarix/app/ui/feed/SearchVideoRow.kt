/*
 * Lays out the row's items as equal-width tiles side by side. Each tile is a dark rounded box
 * holding a cropped still, with the author and caption laid over its bottom-left corner. Tapping a
 * tile passes the item itself to onOpenMedia.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melrarix.app.core.model.ProfileMediaItemDto

/**
 * One row of the two-column video grid: each tile shows the video's still (when it has one), its
 * author and caption, and opens the video. onLoadMore is passed only to the last row and runs once
 * that row is shown.
 */
@Composable
internal fun SearchVideoRow(
    row: List<ProfileMediaItemDto>,
    onOpenMedia: (Any?) -> Unit,
    onLoadMore: (() -> Unit)?,
) {
    // The effect is keyed on the first item's id, so it fires once when the row first appears and
    // again only if a different item leads the row. An empty row keys on null.
    if (onLoadMore != null) LaunchedEffect(row.firstOrNull()?.id) { onLoadMore() }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each tile takes weight 1f with a 0.75 aspect ratio, so its height is 4/3 of its width; a
        // tile 150dp wide is 200dp tall.
        row.forEach { item ->
            Box(
                Modifier.weight(1f).aspectRatio(0.75f).background(Color(0xFF1F1F24), MaterialTheme.shapes.medium)
                    .clickable { onOpenMedia(item) }.testTag("feed_search_video_${item.id}"),
            ) {
                // With no thumbnail URL, only the dark background shows.
                item.bestSearchVisualUrl()?.let { url ->
                    AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                }
                Column(Modifier.align(Alignment.BottomStart).padding(8.dp)) {
                    // A null username falls back to the localized author name.
                    Text(
                        "@${item.owner.username ?: FeedL10n.searchFallbackAuthor()}",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(item.caption.orEmpty(), color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // A lone item would otherwise stretch across the whole row; the spacer takes the second
        // share so the tile stays half-width, matching full rows.
        if (row.size == 1) Spacer(Modifier.weight(1f))
    }
}
