/*
 * Renders one lazy-list entry as a chat row with a click callback bound to it and a faint inset
 * divider below.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ItemsIndexedItemContent(
    private val items: List<Any>,
    private val onOpenChat: (NewMessageComposerChatItem) -> Unit,
    private val itemsForLetter: List<NewMessageComposerChatItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as NewMessageComposerChatItem
        // The click lambda is remembered per callback and item, so recompositions reuse it until
        // either changes.
        NewMessageComposerChatRow(
            chat = item,
            onOpenChat = remember(onOpenChat, item) { { onOpenChat(item) } },
        )
        // The divider is skipped when index equals itemsForLetter's last index: with three
        // entries, index 2 gets none.
        if (index != itemsForLetter.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 74.dp, end = 18.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f),
            )
        }
    }
}
