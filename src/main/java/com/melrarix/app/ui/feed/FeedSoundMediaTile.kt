/*
 * Draws one tile of the sound grid: a 3:4 box with the video's still cropped to fill it, an
 * optional badge at the top left and the caption at the bottom. isSelected drives both the white
 * border and the badge, and the whole box is the click target.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
 * One video of the sound page's grid: its still and caption; the video the sound comes from is
 * outlined and carries the Original badge.
 */
@Composable
internal fun FeedSoundMediaTile(item: ProfileMediaItemDto, isSelected: Boolean, onClick: () -> Unit) {
    // aspectRatio(0.75f) makes the height four thirds of the width, so a cell 120 dp wide is 160
    // dp tall. The border modifier is chained in only when the tile is selected.
    Box(
        Modifier.padding(2.dp).aspectRatio(0.75f).background(Color(0xFF1F1F24))
            .then(if (isSelected) Modifier.border(2.dp, Color.White) else Modifier)
            .clickable(onClick = onClick).testTag("feed_sound_tile_${item.id}"),
    ) {
        // When bestFeedVisualUrl gives null, no image is drawn and the dark background shows
        // through.
        item.bestFeedVisualUrl()?.let { url ->
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        if (isSelected) {
            Box(
                Modifier.align(Alignment.TopStart).padding(4.dp).background(Color(0xFFFF3B5C), MaterialTheme.shapes.small)
                    .testTag("feed_sound_original_${item.id}"),
                content = { ComposableSingletonsFeedSoundScreen.originalSoundBadge() },
            )
        }
        // The caption is the last child of the Box, so it is drawn above the still. A missing
        // caption shows as empty text, and a long one stops at two lines with an ellipsis.
        Text(
            item.caption.orEmpty(),
            color = Color.White,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.align(Alignment.BottomStart).padding(6.dp),
        )
    }
}
