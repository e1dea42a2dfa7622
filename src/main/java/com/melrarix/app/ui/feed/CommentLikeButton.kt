/*
 * Shows a heart next to the like count, filled and pink when liked and outlined in the theme's
 * variant colour otherwise; the whole row is one click target that calls onClick, and the caller
 * decides what a like does.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.model.MediaCommentDto

/** A comment's heart with its like count; tag names the row, tag_count the count. */
@Composable
internal fun CommentLikeButton(comment: MediaCommentDto, onClick: () -> Unit, tag: String) {
    // Clickable comes before padding, so the 8dp padding is part of the touch area.
    Row(Modifier.clickable(onClick = onClick).padding(8.dp).testTag(tag), verticalAlignment = Alignment.CenterVertically) {
        // A null content description leaves the icon unannounced by screen readers.
        Icon(
            if (comment.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
            null,
            tint = if (comment.liked) Color(0xFFFF3B5C) else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(16.dp),
        )
        // The count is shown as given, zero included.
        Text("${comment.likesCount}", style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("${tag}_count"))
    }
}
