package com.melrarix.app.feature.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.media.ChatAttachmentDownloadStore
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.settings.AppProfileStyleState
import com.melrarix.app.core.whisper.RemoteWhisperBootstrapManager

/**
 * One message of the list: sender label, reply quote (tap jumps to it), attachments, text, the
 * delivery mark of own messages and the reaction chips. A long press opens the action menu at the
 * bubble's frame.
 */
@OptIn(ExperimentalFoundationApi::class)
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun MessageBubble(
    message: ChatMessageDto,
    mine: Boolean,
    darkTheme: Boolean,
    chatStyle: AppProfileStyleState,
    audioPlaybackController: ChatAudioPlaybackController,
    attachmentDownloadStore: ChatAttachmentDownloadStore,
    showSenderName: Boolean,
    groupedWithPrevious: Boolean,
    startsBlock: Boolean,
    endsBlock: Boolean,
    onSenderClick: (() -> Unit)?,
    showChannelBadge: Boolean,
    showCommentBar: Boolean,
    showVisualCommentBadge: Boolean,
    commentLabel: String?,
    isJumpHighlighted: Boolean,
    onOpenComments: (() -> Unit)?,
    onOpenChat: (String) -> Unit,
    onShowNotice: (String) -> Unit,
    onToggleReaction: (String) -> Unit,
    onShowActionsAt: (IntRect) -> Unit,
    onJumpBack: (() -> Unit)?,
    onReply: () -> Unit,
    onOpenAttachment: (Int, Long, String?, String) -> Unit,
    hiddenSourceAttachmentId: Int?,
    expandedVideoNoteKey: String?,
    onExpandVideoNote: (String) -> Unit,
    viewedVideoNoteKeys: Set<String>,
    onVideoNoteViewed: (String) -> Unit,
    isVisible: Boolean,
    videoNoteAutoplayEnabled: Boolean,
    onMessageVisibilityChanged: (Float, Float, Float) -> Unit,
) {
    val frame = remember { mutableStateOf(IntRect.Zero) }
    // Clustered bubbles sit closer together; a new block gets the full gap.
    val topGap = if (startsBlock) 6.dp else 1.dp
    val bubbleColor = when {
        isJumpHighlighted -> MaterialTheme.colorScheme.tertiaryContainer
        mine -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val corner = if (endsBlock) 16.dp else 8.dp
    Box(modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = topGap, bottom = 1.dp)) {
        Column(modifier = Modifier.align(if (mine) Alignment.CenterEnd else Alignment.CenterStart), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            Column(
                modifier = Modifier
                    .onGloballyPositioned { coordinates ->
                        val bounds = coordinates.boundsInRoot()
                        frame.value = IntRect(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt())
                        onMessageVisibilityChanged(bounds.top, bounds.bottom, bounds.height)
                    }
                    .clip(RoundedCornerShape(corner))
                    .background(bubbleColor)
                    .testTag("message_${message.id}")
                    .combinedClickable(onClick = {}, onLongClick = { onShowActionsAt(frame.value) })
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                if (showChannelBadge) Text(ChatsL10n.choose("Канал", "Channel"), style = MaterialTheme.typography.labelSmall)
                if (showSenderName) {
                    val name = message.sender.profile?.name ?: message.sender.profile?.username.orEmpty()
                    Text(
                        name,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = if (onSenderClick != null) Modifier.clickable(onClick = onSenderClick) else Modifier,
                    )
                }
                message.replyTo?.let { reply ->
                    Text(
                        ChatScreenL10n.replyTo(reply.content),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .testTag("message_reply_${message.id}")
                            .then(if (onJumpBack != null) Modifier.clickable(onClick = onJumpBack) else Modifier),
                    )
                }
                message.attachments.orEmpty().forEach { attachment ->
                    MessageAttachmentContent(
                        message = message,
                        attachment = attachment,
                        mine = mine,
                        audioPlaybackController = audioPlaybackController,
                        downloadStore = attachmentDownloadStore,
                        hidden = hiddenSourceAttachmentId == attachment.id,
                        expandedVideoNoteKey = expandedVideoNoteKey,
                        onExpandVideoNote = onExpandVideoNote,
                        isVisible = isVisible,
                        videoNoteAutoplayEnabled = videoNoteAutoplayEnabled,
                        onOpenAttachment = onOpenAttachment,
                    )
                }
                if (message.content.isNotBlank()) Text(parseHeartsGiftMessageAmount(message.content)?.let { heartsGiftDisplayText(it, mine) }
                    ?: RemoteWhisperBootstrapManager.previewTextForContent(message.content, mine) ?: message.content)
                if (mine) {
                    val meta = when {
                        message.id <= 0 -> ChatScreenL10n.metaSending()
                        (message.readCount ?: 0) > 0 -> ChatScreenL10n.metaSeen()
                        else -> ChatScreenL10n.metaSent()
                    }
                    Text(meta, style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("message_meta_${message.id}"))
                }
                if ((showCommentBar || showVisualCommentBadge) && commentLabel != null) {
                    Text(
                        commentLabel,
                        style = MaterialTheme.typography.labelMedium,
                        color = if (darkTheme) Color(0xFF8AB4F8) else MaterialTheme.colorScheme.primary,
                        modifier = if (onOpenComments != null) Modifier.clickable(onClick = onOpenComments) else Modifier,
                    )
                }
            }
            message.reactions?.takeIf { it.isNotEmpty() }?.let { reactions ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Own reaction first, then the most given, then the menu's order.
                    reactions.sortedWith(ReactionOrderComparator(ReactionCountDescendingComparator(ReactionMeFirstComparator()), chatQuickReactions)).forEach { reaction ->
                        AssistChip(
                            onClick = { onToggleReaction(reaction.emoji) },
                            label = { Text("${reaction.emoji} ${reaction.count}") },
                            modifier = Modifier.testTag("reaction_${message.id}_${reaction.emoji}_${reaction.count}"),
                        )
                    }
                }
            }
        }
    }
}
