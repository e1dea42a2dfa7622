/*
 * Moves the message list for two jumps and the way back from them: from a reply to the message it
 * quotes, and from the scroll bubble to where the jump started or to the newest message. Both
 * paths first call scrollToItem so the target gets laid out, then jumpToMessageFrame fine-tunes
 * the offset from the frame metrics gathered for each message and highlights it. The way back
 * depends on jumpBackTarget, which jumpToReplyTarget fills and the bubble consumes once.
 * autoScrollToLatestAllowed is switched off by a reply jump and back on only by going to the
 * newest message.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.model.ChatMessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long a jumped-to message stays highlighted. */
private const val JUMP_HIGHLIGHT_MS = 1600L

/**
 * Brings a message that scrollToItem has just laid out to the middle of the part of the chat the
 * composer leaves visible, then highlights it for a moment.
 */
internal suspend fun jumpToMessageFrame(
    targetMessage: ChatMessageDto,
    listState: LazyListState,
    messageFrames: SnapshotStateMap<String, MessageFrameMetrics>,
    chatViewportHeightPx: MutableIntState,
    showComposer: Boolean,
    density: Density,
    collapsedBottomInsetPx: Float,
    composerTopInRootPx: MutableIntState,
    jumpHighlightedMessageId: MutableIntState,
) {
    // The frame is looked up by the message's list key, so it exists only once that message has
    // been measured.
    val frame = messageFrames[messageListKey(targetMessage)]
    // With no frame or no measured viewport, centering is skipped but the highlight below still
    // happens.
    if (frame != null && chatViewportHeightPx.intValue > 0) {
        // A composer top of 0 means it has not been measured yet, so the viewport height minus the
        // collapsed bottom inset stands in for it.
        val visibleBottom = if (showComposer && composerTopInRootPx.intValue > 0) {
            composerTopInRootPx.intValue.toFloat()
        } else {
            chatViewportHeightPx.intValue - collapsedBottomInsetPx
        }
        val margin = with(density) { 12.dp.toPx() }
        // Example: visibleBottom 1000 and frame height 200 give desiredTop 400; a frame taller
        // than the visible area would give a negative value, so it is held at the 12dp margin
        // instead.
        val desiredTop = ((visibleBottom - frame.height) / 2f).coerceAtLeast(margin)
        // Scrolls by the gap between where the frame sits and where it should sit; e.g. top 900
        // and desiredTop 400 scroll by 500.
        listState.scrollBy(frame.top - desiredTop)
    }
    jumpHighlightedMessageId.intValue = targetMessage.id
    delay(JUMP_HIGHLIGHT_MS)
    // Cleared only if no later jump replaced the id meanwhile, so a newer highlight keeps its full
    // time; 0 means none.
    if (jumpHighlightedMessageId.intValue == targetMessage.id) jumpHighlightedMessageId.intValue = 0
}

/**
 * Jumps from [message] to the message it replies to, remembering where the list stood so the
 * scroll bubble can bring the user back.
 */
internal fun jumpToReplyTarget(
    state: ChatConversationUiState,
    onShowNotice: (String) -> Unit,
    listState: LazyListState,
    jumpBackTarget: MutableState<ChatJumpBackTarget?>,
    autoScrollToLatestAllowed: MutableState<Boolean>,
    scope: CoroutineScope,
    messageFrames: SnapshotStateMap<String, MessageFrameMetrics>,
    chatViewportHeightPx: MutableIntState,
    showComposer: Boolean,
    density: Density,
    collapsedBottomInsetPx: Float,
    composerTopInRootPx: MutableIntState,
    jumpHighlightedMessageId: MutableIntState,
    message: ChatMessageDto,
) {
    val reply = message.replyTo ?: return
    val reference = jumpReferenceFor(message, reply)
    // Matched by jump reference rather than by position, and -1 means the quoted message is not in
    // the loaded list.
    val targetIndex = state.messages.indexOfFirst { isSameJumpReference(it, reference) }
    if (targetIndex == -1) {
        onShowNotice(ChatsL10n.choose("Сообщение вне загруженной истории.", "The message is outside the loaded history."))
        return
    }
    // Saved before scrolling, so the bubble can restore this exact index and pixel offset.
    jumpBackTarget.value = ChatJumpBackTarget(message.id, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
    scope.launch {
        // Stops the list from following new messages away from the target during and after the
        // jump.
        autoScrollToLatestAllowed.value = false
        listState.scrollToItem(targetIndex)
        jumpToMessageFrame(
            targetMessage = state.messages[targetIndex],
            listState = listState,
            messageFrames = messageFrames,
            chatViewportHeightPx = chatViewportHeightPx,
            showComposer = showComposer,
            density = density,
            collapsedBottomInsetPx = collapsedBottomInsetPx,
            composerTopInRootPx = composerTopInRootPx,
            jumpHighlightedMessageId = jumpHighlightedMessageId,
        )
    }
}

/**
 * The scroll bubble: after a jump it returns to the message the jump started from; otherwise it
 * goes to the newest message and lets the list follow new ones again.
 */
internal fun handleScrollBubbleAction(
    state: ChatConversationUiState,
    scope: CoroutineScope,
    jumpBackTarget: MutableState<ChatJumpBackTarget?>,
    autoScrollToLatestAllowed: MutableState<Boolean>,
    listState: LazyListState,
    messageFrames: SnapshotStateMap<String, MessageFrameMetrics>,
    chatViewportHeightPx: MutableIntState,
    showComposer: Boolean,
    density: Density,
    collapsedBottomInsetPx: Float,
    composerTopInRootPx: MutableIntState,
    jumpHighlightedMessageId: MutableIntState,
) {
    val back = jumpBackTarget.value
    // Consumed at once, so the next tap goes to the newest message instead of back again.
    jumpBackTarget.value = null
    scope.launch {
        // The source message may have left the loaded list since the jump; -1 then makes this tap
        // go to the newest message.
        val sourceIndex = back?.let { target -> state.messages.indexOfFirst { it.id == target.sourceMessageId } } ?: -1
        if (back != null && sourceIndex != -1) {
            // Restores the saved position first, then recenters on the source message and
            // highlights it.
            listState.scrollToItem(back.sourceFirstVisibleIndex, back.sourceFirstVisibleOffset)
            jumpToMessageFrame(
                targetMessage = state.messages[sourceIndex],
                listState = listState,
                messageFrames = messageFrames,
                chatViewportHeightPx = chatViewportHeightPx,
                showComposer = showComposer,
                density = density,
                collapsedBottomInsetPx = collapsedBottomInsetPx,
                composerTopInRootPx = composerTopInRootPx,
                jumpHighlightedMessageId = jumpHighlightedMessageId,
            )
        } else if (state.messages.isNotEmpty()) {
            // With no messages loaded neither branch runs, and the list stays where it is.
            autoScrollToLatestAllowed.value = true
            listState.scrollToItem(state.messages.lastIndex)
        }
    }
}
