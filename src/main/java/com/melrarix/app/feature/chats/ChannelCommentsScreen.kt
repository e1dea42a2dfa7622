/*
 * Shows the comment thread under one channel post by reusing the shared conversation screen with a
 * dedicated view model. The view model is keyed by channel and post, so each post gets its own
 * instance within the owning store. Its message state and comment count are collected with
 * lifecycle awareness; the count drives the subtitle and is reported to the caller as it changes.
 * Attachments, products, voice, user cards, pinning and calls are disabled through no-op callbacks
 * and false flags.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.GroupDto

@Composable
fun ChannelCommentsRoute(
    container: AppContainer,
    channel: GroupDto,
    postMessage: ChatMessageDto,
    currentUserId: Int,
    onBack: () -> Unit,
    onCommentCountChanged: (Int) -> Unit,
    onShowNotice: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A post with no count starts the view model at zero.
    val initialCommentsCount = postMessage.commentsCount ?: 0
    // The post id falls back to the message id, and key and factory must use the same expression;
    // channel 7 with message 42 and no post id gives key "channel-comments-7-42".
    val viewModel = viewModel<ChannelCommentsViewModel>(
        key = "channel-comments-${channel.id}-${postMessage.channelPostId ?: postMessage.id}",
        factory = ChannelCommentsViewModel.factory(
            container,
            channel,
            currentUserId,
            postMessage.channelPostId ?: postMessage.id,
            initialCommentsCount,
        ),
    )
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val commentCount by viewModel.commentCount.collectAsStateWithLifecycle()
    // Zero comments shows the channel title instead of a count label.
    val secondaryTitle = if (commentCount > 0) {
        ChatScreenL10n.commentsCountLabel(commentCount)
    } else {
        channel.chatDisplayTitle()
    }

    // Runs on first composition and again for each new count.
    LaunchedEffect(commentCount) {
        onCommentCountChanged(commentCount)
    }

    ChatConversationScreen(
        chat = channel,
        currentUserId = currentUserId,
        state = state,
        title = ChatScreenL10n.commentsTitle(),
        secondaryTitle = secondaryTitle,
        onBack = onBack,
        onLoadOlder = viewModel::loadOlder,
        onDraftChanged = viewModel::updateDraft,
        onAttach = {},
        onOpenProducts = {},
        onPrepareVoiceRecording = {},
        onSendVoice = {},
        onStartReply = viewModel::beginReply,
        onCancelReply = viewModel::cancelReply,
        onStartEdit = viewModel::beginEdit,
        onCancelEdit = viewModel::cancelEdit,
        onDeleteMessage = viewModel::deleteMessage,
        onHideMessage = viewModel::hideMessageForMe,
        onSend = viewModel::sendMessage,
        onShowNotice = onShowNotice,
        onOpenUserCard = {},
        canManageChannel = false,
        composerEnabled = true,
        downloadStore = container.chatAttachmentDownloadStore,
        showPinnedMessage = false,
        showCallActions = false,
        modifier = modifier,
    )
}
