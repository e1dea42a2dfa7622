/*
 * Starts automatic attachment downloads for messages around the visible part of the chat list.
 * Each emitted pair of first and last visible indices is widened by a prefetch margin and clamped
 * to the message list. Every attachment mapped to a message in that range is then passed to the
 * download store.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.media.ChatAttachmentDownloadStore
import com.melrarix.app.core.model.MessageAttachmentDto

import kotlinx.coroutines.flow.FlowCollector

internal class ChatAutoDownloadCollector(
    private val state: ChatConversationUiState,
    private val autoDownloadAttachmentsByMessageKey: Map<String, List<MessageAttachmentDto>>,
    private val attachmentDownloadStore: ChatAttachmentDownloadStore,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (firstVisibleIndex, lastVisibleIndex) = value
        if (firstVisibleIndex < 0 || lastVisibleIndex < 0) return
        val prefetchItemsCount = 3
        val startIndex = (firstVisibleIndex - prefetchItemsCount).coerceAtLeast(0)
        // With visible items 10..15 and 20 messages, the range becomes 7..18. With visible items
        // 2..5, it becomes 0..8.
        val endInclusive = (lastVisibleIndex + prefetchItemsCount).coerceAtMost(state.messages.lastIndex)
        // This catches an empty message list, where lastIndex is -1 and the range would be
        // inverted.
        if (endInclusive < startIndex) return
        state.messages.subList(startIndex, endInclusive + 1).asSequence()
            .flatMap { message ->
                autoDownloadAttachmentsByMessageKey[messageListKey(message)].orEmpty().asSequence()
            }
            .forEach(attachmentDownloadStore::ensureAutoDownloaded)
    }
}
