/*
 * Collects emitted media items into a shared Compose list, newest first.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.ProfileMediaItemDto
import kotlinx.coroutines.flow.FlowCollector

internal class PrependItemCollector(private val items: MutableState<List<ProfileMediaItemDto>>) : FlowCollector<ProfileMediaItemDto> {
    override suspend fun emit(value: ProfileMediaItemDto) {
        // Drops any entry with the same id before prepending, so emitting A onto [B, A] gives [A,
        // B] with no duplicate.
        items.value = listOf(value) + items.value.filterNot { item -> item.id == value.id }
    }
}
