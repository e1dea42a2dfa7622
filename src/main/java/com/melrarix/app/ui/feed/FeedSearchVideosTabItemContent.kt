/*
 * Draws one row of the video results grid, and gives the load-more callback only to the final row.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melrarix.app.core.model.ProfileMediaItemDto

internal class FeedSearchVideosTabItemContent(private val items: List<Any?>, private val onOpenMedia: (Any?) -> Unit, private val videoResults: List<Any?>, private val isLoadingMore: Boolean, private val onLoadMore: () -> Unit) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Each item is cast to a list of media items. With five video results, chunked(2) makes
        // rows of 2, 2 and 1, so lastIndex is 2.
        @Suppress("UNCHECKED_CAST")
        val rowItems = items[index] as List<ProfileMediaItemDto>
        // Only the last row asks for more results, and only while nothing is loading
        SearchVideoRow(
            rowItems,
            onOpenMedia,
            if (index == videoResults.chunked(2).lastIndex && !isLoadingMore) onLoadMore else null
        )
    }
}
