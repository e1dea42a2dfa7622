/*
 * Requests older messages when the list is scrolled near its top. It also records a scroll anchor
 * so the position can be restored after the page is prepended. Each emission carries the first
 * visible item index and its scroll offset. A request is marked by storing the current oldest
 * message id, which blocks repeat requests for the same page and, while that page loads, lets each
 * emission refresh the anchor. The same pass turns auto-scroll to latest back on when the last few
 * messages are visible.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melrarix.app.core.model.GroupDto

import kotlinx.coroutines.flow.FlowCollector

internal class ChatPrependTriggerCollector(
    private val state: ChatConversationUiState,
    private val listState: LazyListState,
    private val chat: GroupDto,
    private val onLoadOlder: () -> Unit,
    private val requestedOldestIdState: MutableIntState,
    private val prependAnchorMessageKeyState: MutableState<String?>,
    private val prependAnchorIndexState: MutableIntState,
    private val prependAnchorOffsetState: MutableIntState,
    private val prependAnchorVisibleOffsetState: MutableIntState,
    private val autoScrollToLatestAllowedState: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        // With no messages there is no oldest id to page from, so nothing happens.
        val oldest = state.messages.firstOrNull() ?: return
        val oldestId = oldest.id
        val firstVisibleItem = listState.layoutInfo.visibleItemsInfo.firstOrNull()
        // While the older page is loading, keep the scroll anchor up to date so the position can be restored.
        if (state.isLoadingOlder && requestedOldestIdState.intValue == oldestId) {
            prependAnchorMessageKeyState.value = firstVisibleItem?.key as? String
            prependAnchorIndexState.intValue = listState.firstVisibleItemIndex
            prependAnchorOffsetState.intValue = listState.firstVisibleItemScrollOffset
            prependAnchorVisibleOffsetState.intValue = firstVisibleItem?.offset ?: 0
            return
        }
        if (state.hasMoreBefore && !state.isLoadingOlder) {
            val topItemsBuffer = 8
            val tightTopOffset = 260
            // This fires only within the first nine items and at most 260 pixels of offset. For
            // example, index 3 with offset 100 triggers, while index 3 with offset 300 does not.
            // Comparing against the stored id means one request per oldest message.
            if (index <= topItemsBuffer && offset <= tightTopOffset && requestedOldestIdState.intValue != oldestId) {
                // Auto-scroll is turned off on trigger. It is turned back on below only once the
                // latest messages are visible again.
                autoScrollToLatestAllowedState.value = false
                prependAnchorMessageKeyState.value = firstVisibleItem?.key as? String
                prependAnchorIndexState.intValue = listState.firstVisibleItemIndex
                prependAnchorOffsetState.intValue = listState.firstVisibleItemScrollOffset
                prependAnchorVisibleOffsetState.intValue = firstVisibleItem?.offset ?: 0
                // The id is stored before onLoadOlder runs, so later emissions already see this
                // page as requested.
                requestedOldestIdState.intValue = oldestId
                ChatPerfLog.dMem(
                    "CHATSCROLL prepend trigger group=${chat.id} oldest=$oldestId " +
                        "index=$index offset=$offset anchorKey=${prependAnchorMessageKeyState.value ?: "null"} " +
                        "anchorIndex=${prependAnchorIndexState.intValue} anchorOffset=${prependAnchorOffsetState.intValue} " +
                        "anchorVisibleOffset=${prependAnchorVisibleOffsetState.intValue}",
                )
                onLoadOlder()
            }
            val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            val nearLatestThreshold = 2
            // With 50 messages (lastIndex 49), the last visible index must be at least 47. When no
            // items are visible, the index counts as 0.
            val hasLatestMessagesVisible = (lastVisibleItem?.index ?: 0) >= (state.messages.lastIndex - nearLatestThreshold).coerceAtLeast(0)
            if (hasLatestMessagesVisible) {
                autoScrollToLatestAllowedState.value = true
            }
        }
    }
}
