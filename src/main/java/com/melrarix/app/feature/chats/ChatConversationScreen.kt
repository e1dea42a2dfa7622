/*
 * Two conversation screens live here. The first builds its own ChatConversationViewModel for the
 * chat and draws everything from its uiState: the status line, the paged message list, the
 * long-press menu, attachment opening and a full composer. Many remembered holders (scroll
 * permission, frames, root positions, visible and video note keys) are written by layout callbacks
 * and snapshotFlow collectors, then read by the list item content and the scroll bubble. The
 * second takes a ready ChatConversationUiState and reports every action back through callbacks,
 * with a text-only composer.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
 * The open chat: status line (typing / online), the message list (older pages load when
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
    onOpenSenderProfile: (String) -> Unit = {},
    onOpenComments: ((ChatMessageDto) -> Unit)? = null,
    onOpenChat: (String) -> Unit = {},
) {
    // The key includes the chat id, so each chat has its own ViewModel in the current
    // ViewModelStoreOwner, and returning to the same chat reuses it. The factory is used only when
    // no ViewModel exists yet under that key.
    val viewModel: ChatConversationViewModel = viewModel(
        key = "chat_conversation_${chat.id}",
        factory = ChatConversationViewModelFactory(appContainer, chat, currentUserId),
    )
    // Each new uiState value recomposes the screen. Effects below that take `state` as a key
    // restart whenever a different value arrives, so their collectors start from the current
    // messages.
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val quickReactions = chatQuickReactions
    // Remembered without keys, so one controller serves this screen's whole life. The
    // DisposableEffect hands it to AudioPlaybackDisposable when the screen leaves composition.
    val audioPlaybackController = remember { ChatAudioPlaybackController(context) }
    DisposableEffect(audioPlaybackController) { onDispose { AudioPlaybackDisposable(audioPlaybackController).dispose() } }
    // A non-null actionMessage opens the long-press menu below. actionMessageFrame holds that
    // message's bounds in root coordinates, and its bottom edge places the menu.
    val actionMessage = remember { mutableStateOf<ChatMessageDto?>(null) }
    val actionMessageFrame = remember { mutableStateOf<IntRect?>(null) }
    // These two decide whether the scroll bubble shows. autoScrollToLatestAllowed starts true;
    // while it is false, new messages no longer pull the list down. The prepend collector and the
    // list content also receive it.
    val jumpBackTarget = remember { mutableStateOf<ChatJumpBackTarget?>(null) }
    val autoScrollToLatestAllowed = remember { mutableStateOf(true) }
    // Per-message bounds, keyed by message list key, plus the viewport height and the list's and
    // composer's top edges in root pixels, for the scroll bubble and list content.
    val messageFrames = remember { mutableStateMapOf<String, MessageFrameMetrics>() }
    val chatViewportHeightPx = remember { mutableIntStateOf(0) }
    val listTopInRootPx = remember { mutableIntStateOf(0) }
    val composerTopInRootPx = remember { mutableIntStateOf(0) }
    val jumpHighlightedMessageId = remember { mutableIntStateOf(0) }
    // openedAttachment is a one-shot request. The effect after the layout reads it, resets it to
    // null and acts on it, so tapping the same attachment again makes a fresh request.
    val openedAttachment = remember { mutableStateOf<OpenedAttachment?>(null) }
    val expandedVideoNoteKey = remember { mutableStateOf<String?>(null) }
    val viewedVideoNoteKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val visibleMessageKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val visibleVideoNoteMessageKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Id of the attachment whose source the fullscreen viewer asked to hide (see
    // onSourceHiddenChange below); null when nothing is hidden.
    val hiddenSourceAttachmentId = remember { mutableStateOf<Int?>(null) }
    val lastImeDismissAtMs = remember { mutableLongStateOf(0L) }
    // Keyboard and navigation bar heights in pixels, read on every composition. imeBottomPadding
    // keys the scroll-dismiss effect and the tap handler, so both restart with the current
    // keyboard height.
    val imeBottomPadding = WindowInsets.ime.getBottom(density).toFloat()
    val collapsedBottomInsetPx = WindowInsets.navigationBars.getBottom(density).toFloat()
    val notice = remember { mutableStateOf<String?>(null) }
    val showAttachHub = remember { mutableStateOf(false) }
    val downloadStore = appContainer.chatAttachmentDownloadStore
    val openedAttachmentState = remember { mutableStateOf<OpenedAttachmentState?>(null) }
    // OpenAttachmentAction writes into openedAttachmentState. A non-null value there shows the
    // fullscreen viewer at the end of this function.
    val openAttachment = remember { OpenAttachmentAction(openedAttachmentState) }
    val listMessages = state.messages

    // Follows the newest message as it arrives, unless a jump took the list elsewhere.
    LaunchedEffect(listMessages.lastOrNull()?.id) {
        // Keyed only on the newest message's id, so prepending older pages or editing a message
        // does not trigger it. Example: with 50 messages (lastIndex 49), a new one arrives and the
        // list jumps to index 50, unless autoScrollToLatestAllowed is false.
        if (listMessages.isNotEmpty() && autoScrollToLatestAllowed.value) listState.scrollToItem(listMessages.lastIndex)
    }
    // The prepend anchor holders are remembered outside the effect below. They keep their values
    // when that effect restarts on a new state, and each new collector gets the same holders.
    val requestedOldestId = remember { mutableIntStateOf(0) }
    val prependAnchorKey = remember { mutableStateOf<String?>(null) }
    val prependAnchorIndex = remember { mutableIntStateOf(0) }
    val prependAnchorOffset = remember { mutableIntStateOf(0) }
    val prependAnchorVisibleOffset = remember { mutableIntStateOf(0) }
    LaunchedEffect(listState, state) {
        // Emits the pair of first visible index and scroll offset whenever either changes. The
        // collector receives the state captured at launch, viewModel::loadOlder and the anchor
        // holders; restarting on each new state keeps that captured state current.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect(ChatPrependTriggerCollector(state, listState, chat, viewModel::loadOlder, requestedOldestId, prependAnchorKey, prependAnchorIndex, prependAnchorOffset, prependAnchorVisibleOffset, autoScrollToLatestAllowed))
    }
    LaunchedEffect(listState, imeBottomPadding) {
        // Emits only when scrolling starts or stops, since snapshotFlow skips equal consecutive
        // values. The collector uses the keyboard height in effect at launch.
        snapshotFlow { listState.isScrollInProgress }
            .collect(ChatImeDismissCollector(imeBottomPadding, focusManager, keyboardController, lastImeDismissAtMs))
    }
    LaunchedEffect(listState, listMessages) {
        // Built once per messages list: the keys of messages carrying at least one video note
        // attachment. They go in a HashSet so the collector can test each visible key quickly.
        val videoNoteMessageKeys = listMessages.filter { it.attachments.orEmpty().any(::isVideoNoteAttachment) }.mapTo(HashSet(), VideoNoteMessageKeySelector)
        // Only String item keys are kept, matching the keys given in items() below. A new set is
        // emitted each time the visible keys change.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String }.toSet() }
            .collect(ChatVisibleKeysCollector(listState, chat, visibleMessageKeys, videoNoteMessageKeys, visibleVideoNoteMessageKeys))
    }
    // Attachments near what is on screen download by themselves as the auto-download setting allows.
    LaunchedEffect(listState, state) {
        // Maps each message's list key to its attachments, skipping messages without any. Example:
        // three messages, where only one carries two attachments, give a one-entry map holding
        // both.
        val byKey = state.messages.filter { !it.attachments.isNullOrEmpty() }.associate { messageListKey(it) to it.attachments.orEmpty() }
        // Emits the first and last visible item indices; an empty layout gives (-1, -1).
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.let { (it.firstOrNull()?.index ?: -1) to (it.lastOrNull()?.index ?: -1) } }
            .collect(ChatAutoDownloadCollector(state, byKey, downloadStore))
    }
    // A video note scrolled out of view collapses.
    LaunchedEffect(listState, state, expandedVideoNoteKey.value) {
        // The expanded key is also an effect key, so the collector is rebuilt holding the current
        // expanded key as a plain value, next to the holder it may write. It runs on each change
        // of the visible message keys.
        snapshotFlow { visibleMessageKeys.value }
            .collect(ChatExpandedVideoNoteCollector(state, listState, expandedVideoNoteKey.value, expandedVideoNoteKey))
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // Priority is typing, then connecting, then online: with someone typing while realtime is
        // disconnected, the line shows typing. For null, the weighted empty Box still pushes the
        // protection control to the row's end.
        val status = when {
            state.typingUserIds.isNotEmpty() -> ChatScreenL10n.typing()
            !state.isRealtimeConnected -> ChatScreenL10n.connecting()
            state.peerPresence?.isOnline == true -> ChatScreenL10n.online()
            else -> null
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            status?.let { Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f).padding(horizontal = 16.dp).testTag("chat_status")) }
                ?: Box(modifier = Modifier.weight(1f))
            ChatContentProtectionControl(appContainer, chat, notice)
        }
        if (state.isLoadingOlder) Text(ChatScreenL10n.loadingOlder(), modifier = Modifier.padding(horizontal = 16.dp))
        // Shown only after loading finishes, so a chat still loading its first page shows no
        // empty-state text.
        if (listMessages.isEmpty() && !state.isLoading) {
            Text(ChatScreenL10n.noMessagesTitle(), modifier = Modifier.padding(16.dp))
        }
        // Builds one item renderer per composition, called for each index inside the LazyColumn.
        // The expanded video note key is mapped back to the loaded message owning that video note,
        // through VideoNoteMessageKeySelector; if no such message is loaded, null is passed. Group
        // chrome applies only to non-DM chats that are not a channel root, while a channel root
        // draws its posts as peer messages. Reactions are resolved by publicId in the current list
        // and ignored when none matches.
        val listItem = MessageListItemContent(
            items = listMessages,
            latestMessageKey = listMessages.lastOrNull()?.let(::messageListKey),
            expandedVideoNoteMessageKey = expandedVideoNoteKey.value?.let { key ->
                listMessages.firstOrNull { message -> message.attachments.orEmpty().any { videoNoteMessageKey(message, it) == key } }?.let(VideoNoteMessageKeySelector)
            },
            state = state,
            useGroupConversationChrome = chat.isDm != true && !isChannelRootChat(chat),
            chat = chat,
            darkTheme = isSystemInDarkTheme(),
            chatStyle = appContainer.appSettingsStore.profileStyle,
            renderChannelPostsAsPeer = isChannelRootChat(chat),
            currentUserId = currentUserId,
            audioPlaybackController = audioPlaybackController,
            attachmentDownloadStore = appContainer.chatAttachmentDownloadStore,
            forceHideSenderLabels = false,
            onOpenSenderProfile = onOpenSenderProfile,
            onOpenComments = onOpenComments,
            onOpenChat = onOpenChat,
            onShowNotice = { notice.value = it },
            onToggleReaction = { publicId, emoji -> listMessages.firstOrNull { it.publicId == publicId }?.let { viewModel.toggleReaction(it, emoji) } },
            actionMessage = actionMessage,
            actionMessageFrame = actionMessageFrame,
            jumpBackTarget = jumpBackTarget,
            listState = listState,
            autoScrollToLatestAllowed = autoScrollToLatestAllowed,
            scope = scope,
            messageFrames = messageFrames,
            chatViewportHeightPx = chatViewportHeightPx,
            showComposer = true,
            composerTopInRootPx = composerTopInRootPx,
            density = density,
            collapsedBottomInsetPx = collapsedBottomInsetPx,
            jumpHighlightedMessageId = jumpHighlightedMessageId,
            onReply = viewModel::beginReply,
            openedAttachment = openedAttachment,
            expandedVideoNoteKey = expandedVideoNoteKey,
            viewedVideoNoteKeys = viewedVideoNoteKeys,
            // Media autoplay settings: all media, or media of chats already viewed (on by default).
            videoNoteAutoplayEnabled = appContainer.appSettingsStore.autoplayAllMedia || appContainer.appSettingsStore.autoplayViewedMedia,
            visibleVideoNoteMessageKeys = visibleVideoNoteMessageKeys,
            hiddenSourceAttachmentId = hiddenSourceAttachmentId,
            visibleMessageKeys = visibleMessageKeys,
        )
        // Takes the height left between the header lines and the composer. The scroll bubble and
        // the action menu are drawn over the list inside this Box.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("chat_messages")
                    .onGloballyPositioned { coordinates ->
                        ChatViewportHeightUpdater(coordinates.size.height, chatViewportHeightPx).update()
                        // Recorded on every layout pass. The action menu subtracts it from the
                        // message frame's bottom to turn root coordinates into an offset inside
                        // this Box.
                        listTopInRootPx.intValue = coordinates.positionInRoot().y.toInt()
                    }
                    .pointerInput(imeBottomPadding) {
                        // awaitEachGesture handles one gesture per loop. Keying pointerInput on
                        // the keyboard height restarts the handler, so it always passes the
                        // current value.
                        awaitEachGesture { dismissImeOnTap(imeBottomPadding, focusManager, keyboardController, lastImeDismissAtMs) }
                    },
            ) {
                // Keyed items keep their identity and the scroll position when older messages are
                // inserted above. The visible-key collectors read these same String keys.
                items(count = listMessages.size, key = { index -> ChatMessageListKeySelector(listMessages[index]) }) { index -> listItem(this, index) }
            }
            // Visible while a jump-back target is set or auto-scroll to the latest message is off.
            if (jumpBackTarget.value != null || !autoScrollToLatestAllowed.value) {
                SmallFloatingActionButton(
                    onClick = ScrollBubbleAction(
                        state, scope, jumpBackTarget, autoScrollToLatestAllowed, listState, messageFrames, chatViewportHeightPx,
                        true, density, collapsedBottomInsetPx, composerTopInRootPx, jumpHighlightedMessageId,
                    ),
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp).testTag("chat_scroll_bubble"),
                ) { Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null) }
            }
            actionMessage.value?.let { message ->
                val mine = message.sender.id == currentUserId
                // Converts the message's bottom edge into an offset inside the list Box. Example:
                // a frame bottom of 900 px and a list top of 200 px give 700. A null frame (0 -
                // 200) or a bottom above the list top would go negative, so the result is clamped
                // to 0.
                val anchorY = ((actionMessageFrame.value?.bottom ?: 0) - listTopInRootPx.intValue).coerceAtLeast(0)
                Box(modifier = Modifier.offset { IntOffset(0, anchorY) }) {
                    // Stays open as long as actionMessage is non-null; dismissing clears it.
                    DropdownMenu(expanded = true, onDismissRequest = { actionMessage.value = null }) {
                        Row {
                            val toggleReaction = ReactionToggleAction(viewModel::toggleReaction, message)
                            // One button per quick reaction. Each closes the menu first, then
                            // toggles that emoji on the message.
                            quickReactions.forEach { emoji ->
                                TextButton(
                                    onClick = { actionMessage.value = null; toggleReaction(emoji) },
                                    modifier = Modifier.testTag("message_react_$emoji"),
                                ) { Text(emoji) }
                            }
                        }
                        // Wraps an action so the menu is closed before the action runs; every item
                        // below uses it.
                        val close: (() -> Unit) -> () -> Unit = { action -> { actionMessage.value = null; action() } }
                        DropdownMenuItem(text = { Text(ChatScreenL10n.actionReply()) }, onClick = close(ReplyAction(viewModel::beginReply, message)), modifier = Modifier.testTag("message_action_reply"))
                        // Edit and delete-for-everyone appear only when the sender id equals
                        // currentUserId. Reply, copy and delete-for-me appear for every message.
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
        // A notice stays until something replaces it. The list content, protection control, voice
        // button, attach sheet and attachment opener all write here.
        notice.value?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp).testTag("chat_notice")) }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp).testTag("chat_error")) }
        // The reply bar and the editing bar are checked separately, so a state holding both shows
        // both bars.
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
        // One chip per pending attachment, tagged by its index. Tapping a chip removes that
        // attachment.
        if (state.pendingAttachments.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(horizontal = 12.dp)) {
                state.pendingAttachments.forEachIndexed { index, attachment ->
                    InputChip(
                        selected = false,
                        onClick = { viewModel.removePendingAttachment(attachment) },
                        label = { Text(attachment.displayName) },
                        trailingIcon = { Icon(Icons.Rounded.Close, contentDescription = ChatsL10n.close()) },
                        modifier = Modifier.testTag("pending_attachment_$index"),
                    )
                }
            }
        }
        if (state.isPreparingAttachment) Text(ChatScreenL10n.loadingOlder(), modifier = Modifier.padding(horizontal = 16.dp).testTag("chat_uploading"))
        // The composer's top edge in root pixels is recorded on every layout pass, for the scroll
        // bubble and the list content.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(8.dp).onGloballyPositioned { composerTopInRootPx.intValue = it.positionInRoot().y.toInt() },
        ) {
            // Attaching is disabled while a message is being edited.
            IconButton(onClick = { showAttachHub.value = true }, enabled = state.editingMessage == null, modifier = Modifier.testTag("chat_attach")) {
                Icon(Icons.Rounded.AttachFile, contentDescription = ChatScreenL10n.attachMedia())
            }
            OutlinedTextField(
                value = state.draftMessage,
                onValueChange = viewModel::updateDraft,
                placeholder = { Text(ChatScreenL10n.inputPlaceholder()) },
                modifier = Modifier.weight(1f).testTag("chat_input"),
            )
            // Hidden while editing and disabled during a send. Whole seconds are turned into
            // milliseconds; for example, 7 s gives 7000.
            if (state.editingMessage == null) {
                ChatVoiceRecordButton(
                    enabled = !state.isSending,
                    onShowNotice = { notice.value = it },
                    onSendVoiceMessage = { file, seconds -> viewModel.sendVoice(RecordedVoiceDraft(file, seconds, seconds * 1000L)) },
                )
            }
            // Enabled when the draft has non-whitespace text or at least one attachment is
            // pending. A draft of only spaces with no attachments leaves it disabled.
            TextButton(onClick = viewModel::sendMessage, enabled = state.draftMessage.isNotBlank() || state.pendingAttachments.isNotEmpty(), modifier = Modifier.testTag("chat_send")) {
                Text(ChatScreenL10n.send())
            }
        }
    }
    // A tapped picture or video opens in the viewer; a file opens once downloaded, else downloads.
    LaunchedEffect(openedAttachment.value) {
        // Resetting the request at once makes it one-shot: the effect restarts with null and
        // returns. The message comes from the ViewModel's latest uiState, not the composed state,
        // and attachment ids are compared as Long.
        val opened = openedAttachment.value ?: return@LaunchedEffect
        openedAttachment.value = null
        val message = viewModel.uiState.value.messages.firstOrNull { it.id == opened.messageId } ?: return@LaunchedEffect
        val attachment = message.attachments.orEmpty().firstOrNull { it.id.toLong() == opened.attachmentId } ?: return@LaunchedEffect
        // A download id carried by the request takes precedence over the store's lookup.
        val localUri = opened.downloadId ?: downloadStore.localUriFor(attachment)
        // Pictures and videos always go to the fullscreen viewer, downloaded or not. Any other
        // file without a local copy starts a download. A file with a local copy opens in another
        // app, and if none can open it, the notice says so.
        when {
            isVisualAttachment(attachment) -> openAttachment(message, attachment, null, false)
            localUri == null -> downloadStore.ensureDownloaded(attachment)
            !openDownloadedAttachment(context, attachment, localUri) ->
                notice.value = ChatsL10n.choose("Нет приложения, чтобы открыть этот файл.", "No app can open this file.")
        }
    }
    // The viewer state is rebuilt only when a different attachment is opened. If it cannot be
    // built, nothing is shown.
    openedAttachmentState.value?.let { opened ->
        val viewerState = remember(opened) { buildChatMediaViewerState(opened.message, opened.attachment, currentUserId, downloadStore::localUriFor) }
        if (viewerState != null) {
            ChatFullscreenMediaViewerDialog(
                state = viewerState,
                sourceFrame = opened.sourceFrame,
                onSourceHiddenChange = { hidden -> hiddenSourceAttachmentId.value = if (hidden) opened.attachment.id else null },
                onDismiss = { openedAttachmentState.value = null },
            )
        }
    }
    // The sheet hides itself through onDismiss. Picked URIs are each described with the context
    // and added as pending attachments, replacing existing ones only when the sheet passes replace
    // = true.
    if (showAttachHub.value) {
        ChatAttachHubSheet(
            appContainer = appContainer,
            chat = chat,
            replaceExisting = false,
            onAttachUris = { uris, replace -> viewModel.addPendingAttachments(uris.map { describePendingAttachment(context, it) }, replace) },
            onShowNotice = { notice.value = it },
            onDismiss = { showAttachHub.value = false },
        )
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
    currentUserId: Int,
    state: ChatConversationUiState,
    onBack: () -> Unit,
    onLoadOlder: () -> Unit,
    onDeleteMessage: (ChatMessageDto) -> Unit,
    onSend: () -> Unit,
    // A post's comments name these as below; each fills the parameter of the same role further down.
    chat: GroupDto? = null,
    title: String? = null,
    secondaryTitle: String? = null,
    onDraftChanged: (String) -> Unit = {},
    onAttach: () -> Unit = {},
    onOpenProducts: () -> Unit = {},
    onPrepareVoiceRecording: () -> Unit = {},
    onSendVoice: (RecordedVoiceDraft) -> Unit = {},
    onStartReply: (ChatMessageDto) -> Unit = {},
    onCancelReply: () -> Unit = {},
    onStartEdit: (ChatMessageDto) -> Unit = {},
    onCancelEdit: () -> Unit = {},
    onHideMessage: (ChatMessageDto) -> Unit = {},
    onShowNotice: (String) -> Unit = {},
    onOpenUserCard: (ChatMessageDto) -> Unit = {},
    canManageChannel: Boolean = false,
    composerEnabled: Boolean = true,
    downloadStore: ChatAttachmentDownloadStore? = null,
    showPinnedMessage: Boolean = true,
    showCallActions: Boolean = false,
    group: GroupDto = chat!!,
    onDraftChange: (String) -> Unit = onDraftChanged,
    onOpenAttachmentPicker: () -> Unit = onAttach,
    onOpenCameraPicker: () -> Unit = {},
    onOpenMomentComposer: () -> Unit = {},
    onVoiceRecordingModeChange: (Boolean) -> Unit = {},
    onReplyMessage: (ChatMessageDto) -> Unit = onStartReply,
    onCancelRelatedMessage: () -> Unit = onCancelReply,
    onEditMessage: (ChatMessageDto) -> Unit = onStartEdit,
    onEditMessageChange: (String) -> Unit = {},
    onDeleteForMeMessage: (ChatMessageDto) -> Unit = onHideMessage,
    onOpenDetails: () -> Unit = {},
    onOpenPinnedMessages: () -> Unit = {},
    chatTitleOverride: String? = title,
    chatStatusText: String? = secondaryTitle,
    chatStatusTextColor: Color = Color.Unspecified,
    titleLeadingIcon: ImageVector? = null,
    titleIconTint: Color = Color.Unspecified,
    onTitleLeadingClick: () -> Unit = {},
    showForums: Boolean = false,
    topBarBottomTransition: Boolean = false,
    chatActionPill: ChatActionPillModel? = null,
    onChatActionPillClick: (() -> Unit)? = null,
    peerContentProtectionEnabled: Boolean = false,
    chatAttachmentDownloadStore: ChatAttachmentDownloadStore = downloadStore!!,
    voiceRecordingNotice: String? = null,
    modifier: Modifier = Modifier,
) {
    // All data comes from the caller. group defaults to chat!! and chatAttachmentDownloadStore to
    // downloadStore!!, so a caller must pass chat or group, and downloadStore or the store itself.
    // The scroll state is local to this composition.
    val listState = rememberLazyListState()
    val clipboard = LocalClipboardManager.current
    val actionMessage = remember { mutableStateOf<ChatMessageDto?>(null) }
    // Always jumps to the newest message when the last message id changes; nothing here holds the
    // position elsewhere.
    LaunchedEffect(state.messages.lastOrNull()?.id) {
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex)
    }
    // The collector outlives compositions, so it reads the state and callback of the latest one.
    val currentState by rememberUpdatedState(state)
    val currentOnLoadOlder by rememberUpdatedState(onLoadOlder)
    LaunchedEffect(listState) {
        // Emits true only when the first item is at the top of a non-empty list, and repeats are
        // skipped, so onLoadOlder runs once per arrival at the top, and only while hasMoreBefore.
        // Example: once older messages are prepended, the keyed list keeps showing the same
        // message at a higher index, so the value turns false and a new scroll to the top fires
        // again.
        snapshotFlow { listState.firstVisibleItemIndex == 0 && listState.layoutInfo.totalItemsCount > 0 }
            .collect { atTop -> if (atTop && currentState.hasMoreBefore) currentOnLoadOlder() }
    }
    // Paints its own background: over another chat (a post's comments over the channel) it covers it.
    Column(modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("chat_back")) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = ChatScreenL10n.back())
            }
            titleLeadingIcon?.let { icon ->
                IconButton(onClick = onTitleLeadingClick, modifier = Modifier.testTag("chat_title_icon")) { Icon(icon, contentDescription = null, tint = titleIconTint) }
            }
            // Tapping the title column opens the details. The title falls back to the group's
            // name, and to an empty string when that is null.
            Column(modifier = Modifier.weight(1f).clickable(onClick = onOpenDetails).testTag("chat_title")) {
                Text(chatTitleOverride ?: group.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
                chatStatusText?.let { Text(it, color = chatStatusTextColor, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("chat_status")) }
            }
            if (showPinnedMessage) {
                // The content description counts messages with at least one attachment; for
                // example, 3 of 10 messages carrying files give attachments(3).
                IconButton(onClick = onOpenPinnedMessages, modifier = Modifier.testTag("chat_info")) {
                    Icon(Icons.Rounded.Info, contentDescription = ChatScreenL10n.attachments(state.messages.count { !it.attachments.isNullOrEmpty() }))
                }
            }
        }
        // The button shows only when buttonTitle is set. Without onChatActionPillClick, a tap does
        // nothing.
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
            // The key is clientMessageId when present, otherwise "server-" plus the id; for
            // example, id 42 without a client id gives "server-42".
            items(state.messages, key = { it.clientMessageId ?: "server-${it.id}" }) { message ->
                val mine = message.sender.id == currentUserId
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                    Column(
                        modifier = Modifier
                            .align(if (mine) Alignment.CenterEnd else Alignment.CenterStart)
                            .testTag("message_${message.id}")
                            .combinedClickable(onClick = {}, onLongClick = { actionMessage.value = message }),
                    ) {
                        // Others' messages are labelled with the profile name, else the username,
                        // else an empty string.
                        if (!mine) Text(message.sender.profile?.name ?: message.sender.profile?.username.orEmpty(), style = MaterialTheme.typography.labelSmall)
                        message.replyTo?.let { Text(ChatScreenL10n.replyTo(it.content), style = MaterialTheme.typography.labelSmall) }
                        Text(message.content)
                        // Own messages show seen when readCount is above 0, and sent when it is 0
                        // or null.
                        if (mine) Text(if ((message.readCount ?: 0) > 0) ChatScreenL10n.metaSeen() else ChatScreenL10n.metaSent(), style = MaterialTheme.typography.labelSmall)
                    }
                    // Each message has its own menu, expanded only for the message whose id equals
                    // actionMessage's id. A long press sets it, and each item clears it before
                    // calling its callback.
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
            // Needs non-blank text and no send in progress. This screen has no attachments, so a
            // blank draft never enables it.
            TextButton(onClick = onSend, enabled = state.draftMessage.isNotBlank() && !state.isSending, modifier = Modifier.testTag("chat_send")) {
                Text(ChatScreenL10n.send())
            }
        }
    }
}
