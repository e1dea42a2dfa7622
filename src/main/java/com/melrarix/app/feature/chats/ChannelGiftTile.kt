/*
 * Draws a fixed-size rounded tile for one channel gift, with its heart amount and a sender line.
 * Tapping it calls onClick.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.model.ChannelGiftItemDto

/** One gift of a channel: its hearts and who sent it (hidden for an anonymous gift). */
@Composable
internal fun ChannelGiftTile(gift: ChannelGiftItemDto, cellSize: Dp, onClick: () -> Unit) {
    // The 4dp padding is applied after the size, so the visible card is 8dp smaller than cellSize
    // on each axis. The click area matches the padded card.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.size(cellSize).padding(4.dp).clickable(onClick = onClick).testTag("channel_gift_${gift.id}"),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(8.dp)) {
            // The amount is printed as given, after a heart sign.
            Text("❤ ${gift.amount}", style = MaterialTheme.typography.titleMedium)
            // An anonymous gift always reads "Anonymous", whatever sender data it carries.
            // Otherwise the line falls back from name to username to the localized no-name text,
            // cut to one line with an ellipsis.
            Text(
                if (gift.isAnonymous) ChatsL10n.choose("Аноним", "Anonymous")
                else gift.sender.name ?: gift.sender.username ?: ChatsL10n.fallbackNoName(),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
