/*
 * Draws one row of the top tab's lazy list, treating the item at the index as a list of media
 * entries. Only the row whose index equals the last index of topItems split into twos gets the
 * load-more callback. With 5 top items, chunked(2) makes 3 rows, so only row 2 gets it.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melrarix.app.core.model.ProfileMediaItemDto

// Extracted from inline lambda
class FeedSearchTopTabItemContent(private val items: List<Any?>, private val onOpenMedia: (Any?) -> Unit, private val topItems: List<ProfileMediaItemDto>, private val onLoadMoreTop: (() -> Unit)?) {
    @Composable fun Content(scope: LazyItemScope, index: Int) {
                        @Suppress("UNCHECKED_CAST")
                        val row = items[index] as List<ProfileMediaItemDto>
                        SearchVideoRow(
                            row = row,
                            onOpenMedia = onOpenMedia,
                            onLoadMore = if (index == topItems.chunked(2).lastIndex) onLoadMoreTop else null
                        )
                    }
}
