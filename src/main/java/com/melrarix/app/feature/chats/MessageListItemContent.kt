/*
 * Renders one row of a lazy chat list: for the message at the given index it derives layout and
 * chrome flags from its neighbours and the chat kind, may emit a date separator, and then draws a
 * MessageBubble. The class holds the item list plus state holders shared with the owning screen,
 * and invoke is called once per lazy item with that item's index. Callbacks are wrapped in
 * remember, keyed on the message and on the state they touch, so the bubble gets the same lambda
 * instances across recompositions. The visibility callback writes frame metrics into messageFrames
 * and actionMessageFrame, and JumpToReplyAction is given messageFrames.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntRect
import com.melrarix.app.core.media.ChatAttachmentDownloadStore
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.settings.AppProfileStyleState
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/**
 * The MutableState, MutableIntState and SnapshotStateMap fields are the caller's own holders, so
 * writes made by the callbacks below are seen directly by the screen that passed them in.
 */
internal class MessageListItemContent(
    private val items: List<ChatMessageDto>,
    private val latestMessageKey: String?,
    private val expandedVideoNoteMessageKey: String?,
    private val state: ChatConversationUiState,
    private val useGroupConversationChrome: Boolean,
    private val chat: GroupDto,
    private val darkTheme: Boolean,
    private val chatStyle: AppProfileStyleState,
    private val renderChannelPostsAsPeer: Boolean,
    private val currentUserId: Int,
    private val audioPlaybackController: ChatAudioPlaybackController,
    private val attachmentDownloadStore: ChatAttachmentDownloadStore,
    private val forceHideSenderLabels: Boolean,
    private val onOpenSenderProfile: (String) -> Unit,
    private val onOpenComments: ((ChatMessageDto) -> Unit)?,
    private val onOpenChat: (String) -> Unit,
    private val onShowNotice: (String) -> Unit,
    private val onToggleReaction: (String, String) -> Unit,
    private val actionMessage: MutableState<ChatMessageDto?>,
    private val actionMessageFrame: MutableState<IntRect?>,
    private val jumpBackTarget: MutableState<ChatJumpBackTarget?>,
    private val listState: LazyListState,
    private val autoScrollToLatestAllowed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val messageFrames: SnapshotStateMap<String, MessageFrameMetrics>,
    private val chatViewportHeightPx: MutableIntState,
    private val showComposer: Boolean,
    private val composerTopInRootPx: MutableIntState,
    private val density: Density,
    private val collapsedBottomInsetPx: Float,
    private val jumpHighlightedMessageId: MutableIntState,
    private val onReply: (ChatMessageDto) -> Unit,
    private val openedAttachment: MutableState<OpenedAttachment?>,
    private val expandedVideoNoteKey: MutableState<String?>,
    private val viewedVideoNoteKeys: MutableState<Set<String>>,
    private val videoNoteAutoplayEnabled: Boolean,
    private val visibleVideoNoteMessageKeys: MutableState<Set<String>>,
    private val hiddenSourceAttachmentId: MutableState<Int?>,
    private val visibleMessageKeys: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid position in items, or this throws.
        val message = items[index]
        val key = messageListKey(message)
        val attachments = message.attachments.orEmpty()
        val needsVisibilityTracking = messageNeedsVisibilityTracking(attachments)
        val hasVideoNote = attachments.any(::isVideoNoteAttachment)
        // A message is a frame-tracking target when it is the latest, the expanded video note, the
        // current action message, or a visible video note. For example, an old text message with
        // no open action menu is not a target.
        val isActionMessageTarget =
            key == latestMessageKey ||
                key == expandedVideoNoteMessageKey ||
                actionMessage.value?.id == message.id ||
                (hasVideoNote && visibleVideoNoteMessageKeys.value.contains(key))
        // Neighbours come from state.messages at the same index, and getOrNull gives null at
        // either end of that list instead of throwing.
        val previous = state.messages.getOrNull(index - 1)
        val next = state.messages.getOrNull(index + 1)
        val showChannelBadge = !useGroupConversationChrome && isChannelRootChat(chat) && message.channelPostId == null
        val showCommentBar = !useGroupConversationChrome && shouldShowCommentBar(chat, message)
        val showVisualComments = !useGroupConversationChrome && shouldShowVisualCommentBadge(chat, message)
        val commentLabel = if (showCommentBar) commentBarTitle(message) else null

        // The separator is emitted in the same lazy item just before the bubble, so both scroll
        // together as one row.
        if (shouldShowDateSeparator(previous = previous, message = message)) {
            DateSeparator(
                label = formatMessageDayLabel(message.createdAt),
                darkTheme = darkTheme,
                chatStyle = chatStyle,
            )
        }

        // With renderChannelPostsAsPeer every message is drawn as someone else's, even when the
        // current user sent it.
        val mine = if (renderChannelPostsAsPeer) false else message.sender.id == currentUserId
        val showSenderName = !forceHideSenderLabels && shouldShowSenderLabel(
            previous = previous,
            message = message,
            selfUserId = currentUserId,
            groupMode = useGroupConversationChrome,
        )
        // This does not depend on previous: in group chrome, any message from another user gets
        // true.
        val groupedWithPrevious = useGroupConversationChrome && message.sender.id != currentUserId
        // A message starts a block when it is not in the same cluster as the one before it, and
        // ends a block when the next one is not in its cluster. A lone message both starts and
        // ends a block.
        val startsBlock = !belongsToSameCluster(previous, message)
        val endsBlock = !belongsToSameCluster(message, next)
        // Only other users' messages in group chrome get a sender click, and every other case
        // passes null so the bubble has no sender tap.
        val onSenderClick = if (useGroupConversationChrome && message.sender.id != currentUserId) {
            remember(onOpenSenderProfile, message) {
                {
                    onOpenSenderProfile(message.sender.username)
                }
            }
        } else {
            null
        }
        val isJumpHighlighted = jumpHighlightedMessageId.intValue == message.id
        // Stays null unless a comment bar or visual comment badge is shown and a comments handler
        // was provided.
        val onOpenMessageComments = if ((showCommentBar || showVisualComments) && onOpenComments != null) {
            remember(onOpenComments, message) { OpenCommentsAction(onOpenComments, message) }
        } else {
            null
        }
        val onToggleMessageReaction = remember(onToggleReaction, message) {
            { emoji: String ->
                onToggleReaction(message.publicId, emoji)
            }
        }
        // The message is stored before its frame, so the action UI reads a frame that belongs to
        // the message now set.
        val onShowMessageActionsAt = remember(actionMessage, message, actionMessageFrame) {
            { rect: IntRect ->
                actionMessage.value = message
                actionMessageFrame.value = rect
            }
        }
        // Only replies get a jump action. Because every captured dependency is a remember key,
        // changing any of them builds a new JumpToReplyAction.
        val onJumpBack = if (message.replyTo != null) {
            remember(state, onShowNotice, jumpBackTarget, listState, autoScrollToLatestAllowed, scope, messageFrames, chatViewportHeightPx, showComposer, composerTopInRootPx, density, collapsedBottomInsetPx, jumpHighlightedMessageId, message) {
                JumpToReplyAction(message, state, onShowNotice, listState, jumpBackTarget, autoScrollToLatestAllowed, scope, messageFrames, chatViewportHeightPx, showComposer, density, collapsedBottomInsetPx, composerTopInRootPx, jumpHighlightedMessageId)
            }
        } else {
                null
        }
        val onReplyMessage = remember(onReply, message) {
            {
                onReply(message)
            }
        }
        // The message and attachment ids arrive as arguments instead of being captured, so the
        // only key needed is the target state holder.
        val onOpenAttachment = remember(openedAttachment) {
            { messageId: Int, attachmentId: Long, downloadId: String?, label: String ->
                openedAttachment.value = OpenedAttachment(
                    messageId = messageId,
                    attachmentId = attachmentId,
                    downloadId = downloadId,
                    label = label,
                )
            }
        }
        // Holds the hidden source attachment id itself, which may be null, and not a Boolean.
        val isOpeningVideoNote = hiddenSourceAttachmentId.value
        val activeVideoNoteKey = expandedVideoNoteKey.value
        val onExpandVideoNote = remember(expandedVideoNoteKey) { VideoNoteExpandAction(expandedVideoNoteKey) }
        // Holds the whole set of viewed video note keys, and the bubble checks membership itself.
        val isVideoNoteViewed = viewedVideoNoteKeys.value
        val onVideoNoteViewed = remember(viewedVideoNoteKeys) { VideoNoteViewTracker(viewedVideoNoteKeys) }
        // Visibility is reported only for messages whose attachments need tracking, and it is read
        // from visibleMessageKeys.
        val isVideoNoteVisible = needsVisibilityTracking && visibleMessageKeys.value.contains(key)
        // Frames are kept only for messages that can be a jump or action target.
        val onMessageVisibilityChanged = remember(isActionMessageTarget, messageFrames, key, actionMessage, message, actionMessageFrame) {
            { top: Float, bottom: Float, height: Float ->
                if (isActionMessageTarget) {
                    // Each time the bubble reports its position, the stored frame is overwritten
                    // with the latest top, bottom and height.
                    messageFrames[key] = MessageFrameMetrics(top = top, bottom = bottom, height = height)
                    if (actionMessage.value?.id == message.id) {
                        // Only the vertical extent is kept, rounded to whole pixels. For example,
                        // top 120.6 and bottom 340.4 become 121 and 340, with left and right both
                        // 0.
                        actionMessageFrame.value = IntRect(
                            left = 0,
                            top = top.roundToInt(),
                            right = 0,
                            bottom = bottom.roundToInt(),
                        )
                    }
                } else {
                    // When a message is no longer a target, its entry is dropped so the map does
                    // not keep a stale frame.
                    messageFrames.remove(key)
                }
                // Ending with Unit makes the lambda return Unit rather than the value of the
                // if/else branches.
                Unit
            }
        }
        // All derived flags and remembered callbacks meet here, and the bubble does the actual
        // drawing and reports visibility back through onMessageVisibilityChanged.
        MessageBubble(
            message = message,
            mine = mine,
            darkTheme = darkTheme,
            chatStyle = chatStyle,
            audioPlaybackController = audioPlaybackController,
            attachmentDownloadStore = attachmentDownloadStore,
            showSenderName = showSenderName,
            groupedWithPrevious = groupedWithPrevious,
            startsBlock = startsBlock,
            endsBlock = endsBlock,
            onSenderClick = onSenderClick,
            showChannelBadge = showChannelBadge,
            showCommentBar = showCommentBar,
            showVisualCommentBadge = showVisualComments,
            commentLabel = commentLabel,
            isJumpHighlighted = isJumpHighlighted,
            onOpenComments = onOpenMessageComments,
            onOpenChat = onOpenChat,
            onShowNotice = onShowNotice,
            onToggleReaction = onToggleMessageReaction,
            onShowActionsAt = onShowMessageActionsAt,
            onJumpBack = onJumpBack,
            onReply = onReplyMessage,
            onOpenAttachment = onOpenAttachment,
            hiddenSourceAttachmentId = isOpeningVideoNote,
            expandedVideoNoteKey = activeVideoNoteKey,
            onExpandVideoNote = onExpandVideoNote,
            viewedVideoNoteKeys = isVideoNoteViewed,
            onVideoNoteViewed = onVideoNoteViewed,
            isVisible = isVideoNoteVisible,
            videoNoteAutoplayEnabled = videoNoteAutoplayEnabled,
            onMessageVisibilityChanged = onMessageVisibilityChanged,
        )
    }
}
