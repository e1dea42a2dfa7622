/*
 * Packs everything a reply jump needs into one object so it can be passed where a no-argument
 * callback is expected. Calling it forwards every captured value, plus the message it was built
 * for, to jumpToReplyTarget, together with the list state, measured message frames, viewport and
 * composer sizes, and the holders jumpBackTarget, autoScrollToLatestAllowed and
 * jumpHighlightedMessageId.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import com.melrarix.app.core.model.ChatMessageDto
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance is bound to one message, and its mutable holders are shared with the screen by
 * reference, so every reader sees the same values.
 */
internal class JumpToReplyAction(
    private val message: ChatMessageDto,
    private val state: ChatConversationUiState,
    private val onShowNotice: (String) -> Unit,
    private val listState: LazyListState,
    private val jumpBackTarget: MutableState<ChatJumpBackTarget?>,
    private val autoScrollToLatestAllowed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val messageFrames: SnapshotStateMap<String, MessageFrameMetrics>,
    private val chatViewportHeightPx: MutableIntState,
    private val showComposer: Boolean,
    private val density: androidx.compose.ui.unit.Density,
    private val collapsedBottomInsetPx: Float,
    private val composerTopInRootPx: MutableIntState,
    private val jumpHighlightedMessageId: MutableIntState
) : () -> Unit {
    /**
     * showComposer, density and collapsedBottomInsetPx are fixed when the object is built, so a
     * new instance is needed when they change. The Int states are passed as holders, so
     * jumpToReplyTarget reads their current values.
     */
    override fun invoke() {
        jumpToReplyTarget(
            state = state,
            onShowNotice = onShowNotice,
            listState = listState,
            jumpBackTarget = jumpBackTarget,
            autoScrollToLatestAllowed = autoScrollToLatestAllowed,
            scope = scope,
            messageFrames = messageFrames,
            chatViewportHeightPx = chatViewportHeightPx,
            showComposer = showComposer,
            density = density,
            collapsedBottomInsetPx = collapsedBottomInsetPx,
            composerTopInRootPx = composerTopInRootPx,
            jumpHighlightedMessageId = jumpHighlightedMessageId,
            message = message
        )
    }
}
