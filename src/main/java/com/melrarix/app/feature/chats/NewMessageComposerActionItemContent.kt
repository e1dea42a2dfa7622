/*
 * Draws one action row in a lazy list and adds a divider below it unless the row is the section's
 * last action. The click handler is remembered against both the callback and the action.
 * Recomposition reuses it until either of them changes.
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

internal class NewMessageComposerActionItemContent(
    private val items: List<NewMessageComposerAction>,
    private val onActionClick: (String) -> Unit,
    private val section: NewMessageComposerSection,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val action: NewMessageComposerAction = items[index]
        val onClick: () -> Unit = remember(onActionClick, action) {
            NewMessageComposerActionCallback(onActionClick = onActionClick, action = action)
        }
        NewMessageComposerActionRow(action, onClick)
        // This checks the last index of section.actions rather than items. With three actions,
        // indices 0 and 1 get a divider and index 2 does not.
        if (index != section.actions.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 74.dp, end = 18.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
            )
        }
    }
}
