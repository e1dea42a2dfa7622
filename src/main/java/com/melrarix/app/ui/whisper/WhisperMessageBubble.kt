/*
 * Draws one whisper message as a rounded surface inside a full-width box. isOwn picks three things
 * together: the side, the fill and the text colour. The text carries a test tag that tells own
 * messages from peer messages.
 */
package com.melrarix.app.ui.whisper

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.whisper.WhisperBufferedMessage

/** One message of a whisper conversation: own messages sit on the right in the accent colour. */
@Composable
internal fun WhisperMessageBubble(msg: WhisperBufferedMessage, isOwn: Boolean) {
    // The box spans the whole row, so contentAlignment can push the bubble to the end for own
    // messages and to the start for the peer's.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = if (isOwn) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // contentColor is paired with color so the text stays readable: onPrimary goes on primary,
        // and onSurfaceVariant on surfaceVariant.
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = if (isOwn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (isOwn) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            // A message with null content draws as an empty bubble instead of failing. The test
            // tag sits on the text, inside the padding.
            Text(
                text = msg.content.orEmpty(),
                modifier = Modifier
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .testTag(if (isOwn) "whisper_message_own" else "whisper_message_peer"),
            )
        }
    }
}
