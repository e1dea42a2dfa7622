/*
 * Draws one remote result row in a lazy list with a click handler remembered against the handler
 * and the result. Recomposition reuses the handler until either of them changes. A divider follows
 * each row except the one at the last index of remoteResults.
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

internal class NewMessageComposerRemoteResultItemContent(
    private val items: List<NewMessageComposerRemoteResult>,
    private val onOpenRemoteResult: (NewMessageComposerRemoteResult) -> Unit,
    private val remoteResults: List<*>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val result: NewMessageComposerRemoteResult = items[index]
        val onClick: () -> Unit = remember(onOpenRemoteResult, result) {
            NewMessageComposerRemoteResultClick(
                onOpenRemoteResult = onOpenRemoteResult,
                result = result,
            )
        }
        NewMessageComposerRemoteResultRow(result, onClick)
        // This checks the last index of remoteResults rather than items. With four results,
        // indices 0 to 2 get a divider and index 3 does not.
        if (index != remoteResults.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 74.dp, end = 18.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f),
            )
        }
    }
}
