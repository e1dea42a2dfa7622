package com.melrarix.app.feature.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.media.ChatAttachmentDownloadStore

/**
 * The open chat (J25, J26): status line (typing / online), the message list (older pages load when
 * the top is reached), a long-press menu per message (reply, edit, copy, delete, reactions) and
 * the composer.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatConversationScreen(
    appContainer: AppContainer,
    chat: GroupDto,
    currentUserId: Int,
    modifier: Modifier = Modifier,
) {
    val viewModel: ChatConversationViewModel = viewModel(
        key = "chat_conversation_${chat.id}",
        factory = ChatConversationViewModelFactory(appContainer, chat, currentUserId),
    )
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    val clipboard = LocalClipboardManager.current
    val actionMessage = remember { mutableStateOf<ChatMessageDto?>(null) }
    val quickReactions = listOf("\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02")

    // Follows the newest message as it arrives.
    LaunchedEffect(state.messages.lastOrNull()?.id) {
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex)
    }
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex == 0 && listState.layoutInfo.totalItemsCount > 0 }
            .collect { atTop -> if (atTop) viewModel.loadOlder() }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        val status = when {
            state.typingUserIds.isNotEmpty() -> ChatScreenL10n.typing()
            !state.isRealtimeConnected -> ChatScreenL10n.connecting()
            state.peerPresence?.isOnline == true -> ChatScreenL10n.online()
            else -> null
        }
        status?.let { Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp).testTag("chat_status")) }
        if (state.isLoadingOlder) Text(ChatScreenL10n.loadingOlder(), modifier = Modifier.padding(horizontal = 16.dp))
        if (state.messages.isEmpty() && !state.isLoading) {
            Text(ChatScreenL10n.noMessagesTitle(), modifier = Modifier.padding(16.dp))
        }
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth().testTag("chat_messages")) {
            items(state.messages, key = { it.clientMessageId ?: "server-${it.id}" }) { message ->
                val mine = message.sender.id == currentUserId
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                    Column(
                        modifier = Modifier
                            .align(if (mine) Alignment.CenterEnd else Alignment.CenterStart)
                            .testTag("message_${message.id}")
                            .combinedClickable(onClick = {}, onLongClick = { actionMessage.value = message }),
                    ) {
                        if (!mine) Text(message.sender.profile?.name ?: message.sender.profile?.username.orEmpty(), style = MaterialTheme.typography.labelSmall)
                        message.replyTo?.let { Text(ChatScreenL10n.replyTo(it.content), style = MaterialTheme.typography.labelSmall) }
                        Text(message.content)
                        if (mine) {
                            val meta = when {
                                message.id <= 0 -> ChatScreenL10n.metaSending()
                                (message.readCount ?: 0) > 0 -> ChatScreenL10n.metaSeen()
                                else -> ChatScreenL10n.metaSent()
                            }
                            Text(meta, style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("message_meta_${message.id}"))
                        }
                        message.reactions?.takeIf { it.isNotEmpty() }?.let { reactions ->
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                reactions.forEach { reaction ->
                                    AssistChip(
                                        onClick = { ReactionToggleAction(viewModel::toggleReaction, message)(reaction.emoji) },
                                        label = { Text("${reaction.emoji} ${reaction.count}") },
                                        modifier = Modifier.testTag("reaction_${message.id}_${reaction.emoji}_${reaction.count}"),
                                    )
                                }
                            }
                        }
                    }
                    DropdownMenu(expanded = actionMessage.value?.id == message.id, onDismissRequest = { actionMessage.value = null }) {
                        Row {
                            quickReactions.forEach { emoji ->
                                TextButton(
                                    onClick = { actionMessage.value = null; viewModel.toggleReaction(message, emoji) },
                                    modifier = Modifier.testTag("message_react_$emoji"),
                                ) { Text(emoji) }
                            }
                        }
                        val close: (() -> Unit) -> () -> Unit = { action -> { actionMessage.value = null; action() } }
                        DropdownMenuItem(text = { Text(ChatScreenL10n.actionReply()) }, onClick = close(ReplyAction(viewModel::beginReply, message)), modifier = Modifier.testTag("message_action_reply"))
                        if (mine) {
                            DropdownMenuItem(text = { Text(ChatScreenL10n.actionEdit()) }, onClick = close { viewModel.beginEdit(message) }, modifier = Modifier.testTag("message_action_edit"))
                        }
                        DropdownMenuItem(text = { Text(ChatScreenL10n.actionCopy()) }, onClick = close { clipboard.setText(AnnotatedString(message.content)) }, modifier = Modifier.testTag("message_action_copy"))
                        DropdownMenuItem(text = { Text(ChatScreenL10n.actionDeleteForMe()) }, onClick = close { viewModel.hideMessageForMe(message) }, modifier = Modifier.testTag("message_action_hide"))
                        if (mine) {
                            DropdownMenuItem(text = { Text(ChatScreenL10n.actionDeleteForAll()) }, onClick = close { viewModel.deleteMessage(message) }, modifier = Modifier.testTag("message_action_delete"))
                        }
                    }
                }
            }
        }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp).testTag("chat_error")) }
        state.replyToMessage?.let { target ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp)) {
                Text(ChatScreenL10n.replyTo(target.content), modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::cancelReply) { Text(ChatScreenL10n.cancelReply()) }
            }
        }
        state.editingMessage?.let {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp)) {
                Text(ChatScreenL10n.editingTitle(), modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::cancelEdit) { Text(ChatScreenL10n.cancelEdit()) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
            OutlinedTextField(
                value = state.draftMessage,
                onValueChange = viewModel::updateDraft,
                placeholder = { Text(ChatScreenL10n.inputPlaceholder()) },
                modifier = Modifier.weight(1f).testTag("chat_input"),
            )
            TextButton(onClick = viewModel::sendMessage, enabled = state.draftMessage.isNotBlank(), modifier = Modifier.testTag("chat_send")) {
                Text(ChatScreenL10n.send())
            }
        }
    }
}

/**
 * A conversation whose state and actions its caller holds (a whisper room's own screen): a top bar
 * with back, the title icon, the title and a coloured status line (tapping the title opens the
 * details), the chat's info button, an action pill, the message list with its long-press menu
 * (reply, copy, delete), the reply bar, a notice line and the composer. The composer offers no
 * attachment, camera, moment or voice button: such a room sends text only.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatConversationScreen(
    group: GroupDto,
    currentUserId: Int,
    state: ChatConversationUiState,
    onBack: () -> Unit,
    onLoadOlder: () -> Unit,
    onDraftChange: (String) -> Unit,
    onOpenAttachmentPicker: () -> Unit,
    onOpenCameraPicker: () -> Unit,
    onOpenMomentComposer: () -> Unit,
    onVoiceRecordingModeChange: (Boolean) -> Unit,
    onReplyMessage: (ChatMessageDto) -> Unit,
    onCancelRelatedMessage: () -> Unit,
    onEditMessage: (ChatMessageDto) -> Unit,
    onEditMessageChange: (String) -> Unit,
    onDeleteMessage: (ChatMessageDto) -> Unit,
    onDeleteForMeMessage: (ChatMessageDto) -> Unit,
    onSend: () -> Unit,
    onOpenDetails: () -> Unit,
    onOpenPinnedMessages: () -> Unit,
    chatTitleOverride: String?,
    chatStatusText: String?,
    chatStatusTextColor: Color,
    titleLeadingIcon: ImageVector?,
    titleIconTint: Color,
    onTitleLeadingClick: () -> Unit,
    showForums: Boolean,
    topBarBottomTransition: Boolean,
    chatActionPill: ChatActionPillModel?,
    onChatActionPillClick: (() -> Unit)?,
    peerContentProtectionEnabled: Boolean,
    chatAttachmentDownloadStore: ChatAttachmentDownloadStore,
    voiceRecordingNotice: String?,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    val clipboard = LocalClipboardManager.current
    val actionMessage = remember { mutableStateOf<ChatMessageDto?>(null) }
    LaunchedEffect(state.messages.lastOrNull()?.id) {
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex)
    }
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex == 0 && listState.layoutInfo.totalItemsCount > 0 }
            .collect { atTop -> if (atTop && state.hasMoreBefore) onLoadOlder() }
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("chat_back")) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = ChatScreenL10n.back())
            }
            titleLeadingIcon?.let { icon ->
                IconButton(onClick = onTitleLeadingClick, modifier = Modifier.testTag("chat_title_icon")) { Icon(icon, contentDescription = null, tint = titleIconTint) }
            }
            Column(modifier = Modifier.weight(1f).clickable(onClick = onOpenDetails).testTag("chat_title")) {
                Text(chatTitleOverride ?: group.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
                chatStatusText?.let { Text(it, color = chatStatusTextColor, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("chat_status")) }
            }
            IconButton(onClick = onOpenPinnedMessages, modifier = Modifier.testTag("chat_info")) {
                Icon(Icons.Rounded.Info, contentDescription = ChatScreenL10n.attachments(state.messages.count { !it.attachments.isNullOrEmpty() }))
            }
        }
        chatActionPill?.let { pill ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp).testTag("chat_action_pill")) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(pill.title, style = MaterialTheme.typography.bodyMedium)
                    pill.detail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                pill.buttonTitle?.let { TextButton(onClick = { onChatActionPillClick?.invoke() }, modifier = Modifier.testTag("chat_action_pill_button")) { Text(it) } }
            }
        }
        if (state.isLoadingOlder) Text(ChatScreenL10n.loadingOlder(), modifier = Modifier.padding(horizontal = 16.dp))
        if (state.messages.isEmpty() && !state.isLoading) Text(ChatScreenL10n.noMessagesTitle(), modifier = Modifier.padding(16.dp))
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth().testTag("chat_messages")) {
            items(state.messages, key = { it.clientMessageId ?: "server-${it.id}" }) { message ->
                val mine = message.sender.id == currentUserId
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                    Column(
                        modifier = Modifier
                            .align(if (mine) Alignment.CenterEnd else Alignment.CenterStart)
                            .testTag("message_${message.id}")
                            .combinedClickable(onClick = {}, onLongClick = { actionMessage.value = message }),
                    ) {
                        if (!mine) Text(message.sender.profile?.name ?: message.sender.profile?.username.orEmpty(), style = MaterialTheme.typography.labelSmall)
                        message.replyTo?.let { Text(ChatScreenL10n.replyTo(it.content), style = MaterialTheme.typography.labelSmall) }
                        Text(message.content)
                        if (mine) Text(if ((message.readCount ?: 0) > 0) ChatScreenL10n.metaSeen() else ChatScreenL10n.metaSent(), style = MaterialTheme.typography.labelSmall)
                    }
                    DropdownMenu(expanded = actionMessage.value?.id == message.id, onDismissRequest = { actionMessage.value = null }) {
                        val close: (() -> Unit) -> () -> Unit = { action -> { actionMessage.value = null; action() } }
                        DropdownMenuItem(text = { Text(ChatScreenL10n.actionReply()) }, onClick = close { onReplyMessage(message) }, modifier = Modifier.testTag("message_action_reply"))
                        DropdownMenuItem(text = { Text(ChatScreenL10n.actionCopy()) }, onClick = close { clipboard.setText(AnnotatedString(message.content)) }, modifier = Modifier.testTag("message_action_copy"))
                        DropdownMenuItem(text = { Text(ChatScreenL10n.actionDeleteForMe()) }, onClick = close { onDeleteForMeMessage(message) }, modifier = Modifier.testTag("message_action_hide"))
                        if (mine) {
                            DropdownMenuItem(text = { Text(ChatScreenL10n.actionDeleteForAll()) }, onClick = close { onDeleteMessage(message) }, modifier = Modifier.testTag("message_action_delete"))
                        }
                    }
                }
            }
        }
        (voiceRecordingNotice ?: state.errorMessage)?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp).testTag("chat_error")) }
        state.replyToMessage?.let { target ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp)) {
                Text(ChatScreenL10n.replyTo(target.content), modifier = Modifier.weight(1f))
                TextButton(onClick = onCancelRelatedMessage) { Text(ChatScreenL10n.cancelReply()) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
            OutlinedTextField(
                value = state.draftMessage,
                onValueChange = onDraftChange,
                placeholder = { Text(ChatScreenL10n.inputPlaceholder()) },
                modifier = Modifier.weight(1f).testTag("chat_input"),
            )
            TextButton(onClick = onSend, enabled = state.draftMessage.isNotBlank() && !state.isSending, modifier = Modifier.testTag("chat_send")) {
                Text(ChatScreenL10n.send())
            }
        }
    }
}
