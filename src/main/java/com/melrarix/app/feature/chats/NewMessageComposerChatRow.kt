/*
 * Shows one local chat in the composer list as a full-width tappable row. The row has the
 * precomputed title and an @username line when there is one.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** One of the user's chats in the new-message composer: title and subtitle; a tap opens the chat. */
@Composable
internal fun NewMessageComposerChatRow(chat: NewMessageComposerChatItem, onOpenChat: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenChat).padding(horizontal = 18.dp, vertical = 10.dp)
            .testTag("composer_chat_${chat.chat.id}"),
    ) {
        Text(chat.title, style = MaterialTheme.typography.titleMedium)
        // The composer sets the subtitle to "" when neither the chat nor its peer has a username,
        // and a blank subtitle adds no line.
        if (chat.subtitle.isNotBlank()) Text(chat.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
