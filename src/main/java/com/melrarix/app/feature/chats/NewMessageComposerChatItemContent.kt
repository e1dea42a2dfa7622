/*
 * Draws one chat row in a lazy list with a click handler remembered against the handler and the
 * item. A divider follows the row except for the last filtered chat when no remote results come
 * after it. When remote results do follow, the divider separates the last chat from them.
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
import com.melrarix.app.core.model.GroupDto

class NewMessageComposerChatItemContent(
    private val items: List<NewMessageComposerChatItem>,
    private val onOpenChat: (GroupDto) -> Unit,
    private val filteredChats: List<*>,
    private val remoteResults: List<*>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item: NewMessageComposerChatItem = items[index]
        val onClick: () -> Unit = remember(onOpenChat, item) {
            NewMessageComposerChatClick(onOpenChat = onOpenChat, item = item)
        }
        NewMessageComposerChatRow(item, onClick)
        // No divider after the last chat when no remote results follow.
        if (!(index == filteredChats.lastIndex && remoteResults.isEmpty())) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 74.dp, end = 18.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f),
            )
        }
    }
}
