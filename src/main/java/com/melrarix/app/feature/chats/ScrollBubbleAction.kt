/*
 * Wraps the scroll bubble's click as a no-argument callback. It forwards the captured chat state,
 * coroutine scope, list state, frame metrics, viewport and composer measurements, and shared
 * holders to handleScrollBubbleAction. Unlike the reply-jump action it carries no message, so its
 * effect depends only on the state it passes.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/**
 * jumpBackTarget, autoScrollToLatestAllowed and jumpHighlightedMessageId are the same kinds of
 * holders the reply-jump action takes, so both actions can share one set of jump state.
 */
internal class ScrollBubbleAction(
    private val state: ChatConversationUiState,
    private val scope: CoroutineScope,
    private val jumpBackTarget: MutableState<ChatJumpBackTarget?>,
    private val autoScrollToLatestAllowed: MutableState<Boolean>,
    private val listState: LazyListState,
    private val messageFrames: SnapshotStateMap<String, MessageFrameMetrics>,
    private val chatViewportHeightPx: MutableIntState,
    private val showComposer: Boolean,
    private val density: androidx.compose.ui.unit.Density,
    private val collapsedBottomInsetPx: Float,
    private val composerTopInRootPx: MutableIntState,
    private val jumpHighlightedMessageId: MutableIntState
) : () -> Unit {
    /**
     * showComposer, density and collapsedBottomInsetPx are captured at construction, so the
     * instance must be rebuilt when they change.
     */
    override fun invoke() {
        handleScrollBubbleAction(
            state = state,
            scope = scope,
            jumpBackTarget = jumpBackTarget,
            autoScrollToLatestAllowed = autoScrollToLatestAllowed,
            listState = listState,
            messageFrames = messageFrames,
            chatViewportHeightPx = chatViewportHeightPx,
            showComposer = showComposer,
            density = density,
            collapsedBottomInsetPx = collapsedBottomInsetPx,
            composerTopInRootPx = composerTopInRootPx,
            jumpHighlightedMessageId = jumpHighlightedMessageId
        )
    }
}
