/*
 * Publishes the visible message keys, and the subset of them that are video note keys, into two
 * states. Each state is written only when its new value differs, so repeated equal emissions leave
 * the stored sets untouched. A change in the visible set is also logged with the first and last
 * visible items.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.melrarix.app.core.model.GroupDto

import kotlinx.coroutines.flow.FlowCollector

internal class ChatVisibleKeysCollector(
    private val listState: LazyListState,
    private val chat: GroupDto,
    private val visibleMessageKeysState: MutableState<Set<String>>,
    private val videoNoteMessageKeys: Set<String>,
    private val visibleVideoNoteMessageKeysState: MutableState<Set<String>>,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        if (visibleMessageKeysState.value != value) {
            val first = listState.layoutInfo.visibleItemsInfo.firstOrNull()
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            ChatPerfLog.d(
                "CHATSCROLL visible group=${chat.id} count=${value.size} " +
                    "firstIndex=${first?.index ?: -1} firstKey=${first?.key ?: "null"} " +
                    "lastIndex=${last?.index ?: -1} lastKey=${last?.key ?: "null"}",
            )
            visibleMessageKeysState.value = value
        }
        // The filter keeps the emitted set's order. Set equality ignores order, so only a change
        // in membership causes the write below.
        val visibleVideoNoteKeys = value.filterTo(LinkedHashSet()) { key -> key in videoNoteMessageKeys }
        if (visibleVideoNoteMessageKeysState.value != visibleVideoNoteKeys) {
            visibleVideoNoteMessageKeysState.value = visibleVideoNoteKeys
        }
    }
}
