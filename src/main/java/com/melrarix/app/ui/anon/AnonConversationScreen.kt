/*
 * Shows one anonymous whisper room as a chat. AnonConversationRoute gets a view model for the
 * room, collects its state, and maps the room summary and buffered messages into the regular chat
 * types, so the shared ChatConversationScreen and ChatAttachmentsScreen can draw them. Flags
 * remembered per room id control an attachments side panel, a security dialog with the SAS code, a
 * rename dialog and a profile-consent dialog. User actions go back as view model calls, or to the
 * call coordinator for calls. The room has no real chat or user ids, so negative ids are derived
 * from the room id hash, and the current user and the peer are one apart. Titles, avatars and
 * sender names switch to the revealed profile only when both sides have consented.
 */
package com.melrarix.app.ui.anon

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.calls.KSMPCallKind
import com.melrarix.app.core.calls.StreamVoiceCallStartMode
import com.melrarix.app.core.model.AnonRoomDeliveryMode
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.ChatMessageReferenceDto
import com.melrarix.app.core.model.ChatMessageSenderDto
import com.melrarix.app.core.model.ChatMessageSenderProfileDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupPeerDto
import com.melrarix.app.core.whisper.WhisperBufferedMessage
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.WhisperVerificationStatus
import com.melrarix.app.feature.chats.CallRouteMode
import com.melrarix.app.feature.chats.ChatActionPillModel
import com.melrarix.app.feature.chats.ChatAttachmentsScreen
import com.melrarix.app.feature.chats.ChatConversationScreen
import com.melrarix.app.feature.chats.ChatConversationUiState
import com.melrarix.app.feature.chats.ChatScreenL10n
import com.melrarix.app.feature.chats.ChatsL10n
import com.melrarix.app.ui.dialogs.MelrarixAlertDialog
import com.melrarix.app.ui.home.SwipeBackChatContainer
import com.melrarix.app.ui.whisper.WhisperRoomsL10n
import kotlin.math.abs

@Composable
fun AnonConversationRoute(
    container: AppContainer,
    room: WhisperRoomSummary,
    userId: Int,
    profileUsername: String?,
    profileAvatarUrl: String?,
    isVisible: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The key holds one view model per room id in the owner's store, so moving to another room
    // never reuses the previous room's messages or draft. The factory binds the view model to this
    // user id and room id.
    val viewModel =
        viewModel<AnonConversationViewModel>(
            key = "anon-room-${room.id}",
            factory = AnonConversationViewModel.factory(container, userId, room.id),
        )
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Holds a pair of status text and its color; first and second feed the chat header and the
    // attachments screen.
    val delivery = anonDeliveryStatus(room, state.peerOnline)
    // Each of these dialog and panel flags is keyed on room.id, so switching rooms resets them to
    // closed and empty instead of carrying open dialogs across.
    var attachmentNotice by remember(room.id) { mutableStateOf<String?>(null) }
    var showSecurity by remember(room.id) { mutableStateOf(false) }
    var showAttachments by remember(room.id) { mutableStateOf(false) }
    var renderedAttachments by remember(room.id) { mutableStateOf(false) }
    // This only seeds the field. The rename action re-reads room.alias before opening the dialog,
    // so a rename abandoned earlier does not leak into the next one.
    var aliasInput by remember(room.id) { mutableStateOf(room.alias.orEmpty()) }
    var showRename by remember(room.id) { mutableStateOf(false) }
    var showProfileConsent by remember(room.id) { mutableStateOf(false) }
    // The extra keys reset this flag to false whenever either consent or updatedAt changes. A pill
    // dismissed for one consent state therefore shows again after the next room update.
    var revealRequested by remember(room.id, room.myConsent, room.peerConsent, room.updatedAt) {
        mutableStateOf(false)
    }
    // Rebuilt only when one of the listed summary fields changes, so recompositions triggered by
    // message state reuse the same GroupDto.
    val synthetic = remember(
        room.id,
        room.alias,
        room.myConsent,
        room.peerConsent,
        room.profileUsername,
        room.profileAvatarUrl,
        room.peerName,
        room.peerAvatarUrl,
        room.unreadCount,
    ) { room.asSyntheticChat() }
    // Remote rooms whose SAS code is not yet verified get the first of two fixed colors for the
    // title icon. Verified or non-remote rooms get the second. The same condition picks the
    // open-lock icon below.
    val sasBrush =
        if (room.whisperBootstrapMode == "remote" && state.sasStatus != WhisperVerificationStatus.VERIFIED) {
            Color(0xFFF2C94C)
        } else {
            Color(0xFF2F80ED)
        }
    // The transition state starts hidden. AnimatedVisibility drives currentState, while the
    // effects below only ever set targetState.
    val attachmentPresence = remember { MutableTransitionState(false) }
    // Reads the target rather than the current state, so the base layer starts shifting and
    // shrinking as soon as opening is requested, in step with the slide-in.
    val attachmentsOpen = attachmentPresence.targetState
    // While the panel is open, the conversation moves 12dp left and scales to 0.992 over 320ms;
    // the alpha in graphicsLayer switches to 0.992 at once, without animation.
    val attachmentShift by animateDpAsState(
        targetValue = if (attachmentsOpen) (-12).dp else 0.dp,
        animationSpec = tween(320),
        label = "anon-attachments-base-offset",
    )
    val attachmentScale by animateFloatAsState(
        targetValue = if (attachmentsOpen) 0.992f else 1f,
        animationSpec = tween(320),
        label = "anon-attachments-base-scale",
    )
    // Picks the pill in priority order. The peer-hidden prompt wins over everything. A reveal
    // already acknowledged hides the consent pills. A one-sided consent shows a pill, whose
    // wording depends on which side consented. Mutual or no consent gives no pill.
    val detailPill =
        remember(room.id, room.myConsent, room.peerConsent, room.updatedAt, revealRequested, state.showPeerHiddenProfilePrompt) {
            when {
                state.showPeerHiddenProfilePrompt -> {
                    ChatActionPillModel(
                        title = ChatsL10n.choose("Собеседник скрыл профиль", "The other user hid their profile"),
                        buttonTitle = ChatsL10n.choose("Ок", "OK"),
                    )
                }
                // Set by the OK or Reveal-mine tap, so the consent pill disappears locally until
                // the keys above reset the flag.
                revealRequested -> null
                room.myConsent && !room.peerConsent ->
                    ChatActionPillModel(
                        title = ChatsL10n.choose("Вы отправили запрос на показ профиля", "You sent a profile reveal request"),
                        buttonTitle = ChatsL10n.choose("Ок", "OK"),
                    )
                room.peerConsent && !room.myConsent ->
                    ChatActionPillModel(
                        title = ChatsL10n.choose("Собеседник открывает профиль", "The other user is revealing their profile"),
                        buttonTitle = ChatsL10n.choose("Открыть свой", "Reveal mine"),
                    )
                else -> null
            }
        }
    // Mirrors the pill's branches but does not check revealRequested. When that flag is set, the
    // pill is already null, so this action is never shown.
    val detailPillAction: (() -> Unit)? =
        when {
            state.showPeerHiddenProfilePrompt -> {
                { viewModel.dismissPeerHiddenProfilePrompt() }
            }
            room.myConsent && !room.peerConsent -> {
                { revealRequested = true }
            }
            // Tapping Reveal mine when only the peer has consented hides the pill and opens the
            // consent dialog below, which sends this user's username and avatar.
            room.peerConsent && !room.myConsent -> {
                {
                    revealRequested = true
                    showProfileConsent = true
                }
            }
            else -> null
        }

    // Forwards every change of isVisible to the view model, including the first composition.
    LaunchedEffect(isVisible) {
        viewModel.setChatVisible(isVisible)
    }
    // On open, renderedAttachments is set before targetState so the panel content exists when the
    // enter slide starts. On close only the target changes, so the content stays during the exit
    // slide.
    LaunchedEffect(showAttachments) {
        if (showAttachments) {
            renderedAttachments = true
            attachmentPresence.targetState = true
        } else {
            attachmentPresence.targetState = false
        }
    }
    // Drop the attachments screen once its exit animation has fully finished.
    LaunchedEffect(attachmentPresence.currentState, attachmentPresence.targetState, renderedAttachments) {
        // All three checks are needed. If the panel is reopened during the exit animation,
        // targetState is true again, so the content is kept rather than dropped mid-slide.
        if (renderedAttachments && !attachmentPresence.currentState && !attachmentPresence.targetState) {
            renderedAttachments = false
        }
    }
    // Keyed on the view model instance, so the effect runs again only when a different instance is
    // returned. The result of AnonChatVisibilityEffect is used as the dispose handler.
    DisposableEffect(viewModel) {
        AnonChatVisibilityEffect(viewModel)
    }

    Box(modifier = modifier.fillMaxSize()) {
        // Base layer with the conversation; the attachments panel is drawn over it in the same
        // Box.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(x = attachmentShift)
                .graphicsLayer {
                    scaleX = attachmentScale
                    scaleY = attachmentScale
                    alpha = if (attachmentsOpen) 0.992f else 1f
                },
        ) {
            // The anon room reuses the regular chat screen. Editing, moment composing and
            // voice-mode callbacks are no-ops. Both attachment pickers only set attachmentNotice,
            // which is shown through the voiceRecordingNotice slot. The pinned-messages action
            // opens the attachments panel, and both the details action and the title icon open the
            // security dialog.
            ChatConversationScreen(
                group = synthetic,
                currentUserId = currentUserIdFor(room),
                state = state.asChatUiState(room),
                onBack = onBack,
                onLoadOlder = viewModel::loadOlder,
                onDraftChange = viewModel::updateDraft,
                onOpenAttachmentPicker = { attachmentNotice = ChatsL10n.choose("Вложения для anon-чата подтянут следующим проходом.", "Anon attachments will be added in the next pass.") },
                onOpenCameraPicker = { attachmentNotice = ChatsL10n.choose("Вложения для anon-чата подтянут следующим проходом.", "Anon attachments will be added in the next pass.") },
                onOpenMomentComposer = {},
                onVoiceRecordingModeChange = {},
                onReplyMessage = viewModel::beginReply,
                onCancelRelatedMessage = viewModel::cancelReply,
                onEditMessage = {},
                onEditMessageChange = {},
                onDeleteMessage = viewModel::deleteMessage,
                onDeleteForMeMessage = viewModel::hideMessageForMe,
                onSend = viewModel::sendMessage,
                onOpenDetails = { showSecurity = true },
                onOpenPinnedMessages = { showAttachments = true },
                chatTitleOverride = anonTitle(room),
                chatStatusText = delivery.first,
                chatStatusTextColor = delivery.second,
                titleLeadingIcon = if (room.whisperBootstrapMode == "remote" && state.sasStatus != WhisperVerificationStatus.VERIFIED) {
                    // The open lock appears only for remote rooms whose SAS status is not
                    // VERIFIED, the same condition used for sasBrush.
                    Icons.Rounded.LockOpen
                } else {
                    Icons.Rounded.Lock
                },
                titleIconTint = sasBrush,
                onTitleLeadingClick = { showSecurity = true },
                showForums = false,
                topBarBottomTransition = true,
                chatActionPill = detailPill,
                onChatActionPillClick = detailPillAction,
                peerContentProtectionEnabled = room.peerContentProtectionEnabled,
                chatAttachmentDownloadStore = container.chatAttachmentDownloadStore,
                voiceRecordingNotice = attachmentNotice,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The panel slides in from the right edge over 320ms and out over 260ms, so it finishes
        // closing before the base layer's 320ms return animation ends.
        AnimatedVisibility(
            visibleState = attachmentPresence,
            enter = slideInHorizontally(animationSpec = tween(320)) { fullWidth -> fullWidth },
            exit = slideOutHorizontally(animationSpec = tween(260)) { fullWidth -> fullWidth },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Gate for the panel content. It is false until the first open and is cleared by the
            // effect above after the exit slide completes.
            if (renderedAttachments) {
                SwipeBackChatContainer(
                    onBack = { showAttachments = false },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    ChatAttachmentsScreen(
                        group = synthetic,
                        currentUserId = currentUserIdFor(room),
                        messages = state.asChatUiState(room).messages,
                        onBack = { showAttachments = false },
                        chatTitleOverride = anonTitle(room),
                        chatStatusText = delivery.first,
                        isDirectChat = true,
                        onStartAudioCall = { route ->
                            container.ksmpCallCoordinator.startWhisperOutgoing(
                                room = room,
                                kind = KSMPCallKind.VOICE,
                                startMode = if (route == CallRouteMode.TorBeta) {
                                    // Only the TorBeta route forces Tor; any other route uses
                                    // AUTOMATIC. The video handler below uses the same mapping,
                                    // and both close the panel after starting the call.
                                    StreamVoiceCallStartMode.FORCE_TOR
                                } else {
                                    StreamVoiceCallStartMode.AUTOMATIC
                                },
                            )
                            showAttachments = false
                        },
                        onStartVideoCall = { route ->
                            container.ksmpCallCoordinator.startWhisperOutgoing(
                                room = room,
                                kind = KSMPCallKind.VIDEO,
                                startMode = if (route == CallRouteMode.TorBeta) {
                                    StreamVoiceCallStartMode.FORCE_TOR
                                } else {
                                    StreamVoiceCallStartMode.AUTOMATIC
                                },
                            )
                            showAttachments = false
                        },
                        contentProtectionEnabled = room.contentProtectionEnabled,
                        contentProtectionPeerEnabled = room.peerContentProtectionEnabled,
                        onToggleContentProtection = {
                            viewModel.setContentProtectionEnabled(!room.contentProtectionEnabled)
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }

    // Confirming the code calls confirmSas and closes the dialog. Rename and reveal close this
    // dialog first, so two dialogs are never open at once.
    if (showSecurity) {
        AnonSecurityDialog(
            summary = room,
            state = state,
            onDismiss = { showSecurity = false },
            onConfirm = {
                viewModel.confirmSas()
                showSecurity = false
            },
            onRename = {
                showSecurity = false
                aliasInput = room.alias.orEmpty()
                showRename = true
            },
            onReveal = {
                showSecurity = false
                if (room.myConsent) {
                    // When this user has already consented, the reveal button acts as hide: it
                    // withdraws consent with no username or avatar.
                    viewModel.sendProfileConsent(username = null, avatarUrl = null, consent = false)
                } else {
                    // Without consent, nothing is sent yet; the confirmation dialog sends the
                    // profile only after an explicit confirm.
                    showProfileConsent = true
                }
            },
        )
    }

    // The text is passed unchanged to updateAlias on save; cancel or dismiss drops the edit
    // without calling the view model.
    if (showRename) {
        MelrarixAlertDialog(
            onDismiss = { showRename = false },
            title = {},
            text = {
                OutlinedTextField(
                    value = aliasInput,
                    onValueChange = { aliasInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(ChatsL10n.choose("Имя собеседника", "Contact name")) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.updateAlias(aliasInput)
                        showRename = false
                    },
                ) {
                    Text(ChatsL10n.choose("Сохранить", "Save"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showRename = false }) {
                    Text(ChatsL10n.choose("Отмена", "Cancel"))
                }
            },
        )
    }

    // On confirm, sends consent with the profileUsername and profileAvatarUrl passed into the
    // route, either of which may be null.
    if (showProfileConsent) {
        MelrarixAlertDialog(
            onDismiss = { showProfileConsent = false },
            title = {},
            text = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.sendProfileConsent(
                            username = profileUsername,
                            avatarUrl = profileAvatarUrl,
                            consent = true,
                        )
                        showProfileConsent = false
                    },
                ) {
                    Text(ChatsL10n.choose("Подтвердить", "Confirm"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showProfileConsent = false }) {
                    Text(ChatsL10n.choose("Отмена", "Cancel"))
                }
            },
        )
    }
}

/**
 * For remote rooms, shows the protection status, a fixed privacy note, the SAS code, and buttons
 * to confirm the code, rename the contact and toggle profile reveal. For other rooms it shows only
 * a fixed info text. Both layouts end with a dismiss button.
 */
@Composable
private fun AnonSecurityDialog(
    summary: WhisperRoomSummary,
    state: AnonConversationUiState,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onRename: () -> Unit,
    onReveal: () -> Unit,
) {
    val isRemote = summary.whisperBootstrapMode == "remote"
    // Blank SAS code means no session yet and comes first, so a VERIFIED status with a blank code
    // still shows the not-established text. Otherwise VERIFIED and unverified each have their own
    // text.
    val message = when {
        state.sasCode.isBlank() ->
            ChatsL10n.choose(
                "Защищённая сессия ещё не установлена. Она начнёт работать, когда собеседник откроет этот чат и соединение завершит рукопожатие.",
                "The protected session is not established yet. It will start when the peer opens this chat and the handshake completes.",
            )
        state.sasStatus == WhisperVerificationStatus.VERIFIED ->
            ChatsL10n.choose(
                "Сессия активна и подтверждена.",
                "The session is active and verified.",
            )
        else ->
            ChatsL10n.choose(
                "Сессия уже шифруется, но код ещё не подтверждён. Сравните SAS-код с собеседником.",
                "The session is already encrypted, but the code has not been confirmed yet. Compare the SAS code with the peer.",
            )
    }
    // Platform default width is turned off so the Surface below sets the width itself, filling the
    // screen minus 24dp on each side.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        val dialogShape = RoundedCornerShape(30.dp)
        val dialogColor = MaterialTheme.colorScheme.surface
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            shape = dialogShape,
            color = dialogColor,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
        ) {
            // Scrolls so the long privacy text and the buttons stay reachable on short screens.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = if (isRemote) ChatsL10n.choose("Приватный чат", "Private chat") else WhisperRoomsL10n.anonInfoTitle(),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                if (isRemote) {
                    Text(
                        text = ChatsL10n.choose(
                            "Это E2E-чат. Для быстрой сверки используйте код ниже.",
                            "This is an E2E chat. Use the code below for quick verification.",
                        ),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = ChatsL10n.choose(
                            "Чат не привязан к номеру телефона или профилю. Собеседник видит только ваше публичное имя без информации о вашем профиле и аватаре. Доступ к чату закреплён за этим устройством и не переносится на другие.",
                            "This chat is not linked to a phone number or profile. The other user sees only your public name without profile or avatar information. Access to this chat is bound to this device and is not transferred to others.",
                        ),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    SecurityCodeField(code = state.sasCode)
                    // The confirm button is hidden once verified and disabled while there is no
                    // code to compare.
                    if (state.sasStatus != WhisperVerificationStatus.VERIFIED) {
                        DialogActionButton(
                            text = ChatsL10n.choose("Код совпадает с собеседником", "Code matches the peer"),
                            enabled = state.sasCode.isNotBlank(),
                            onClick = onConfirm,
                        )
                    }
                    DialogSecondaryButton(
                        text = ChatsL10n.choose("Изменить имя собеседника", "Rename contact"),
                        onClick = { onRename() },
                    )
                    // The label follows summary.myConsent, matching the hide or reveal branch in
                    // the route's onReveal.
                    DialogSecondaryButton(
                        text = if (summary.myConsent) ChatsL10n.choose("Скрыть профиль", "Hide profile") else ChatsL10n.choose("Показать профиль собеседнику", "Reveal profile to peer"),
                        onClick = { onReveal() },
                    )
                } else {
                    Text(
                        text = WhisperRoomsL10n.anonInfoMessage(),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The only dismiss button, present in both layouts, styled with surface colors
                // instead of primary.
                DialogActionButton(
                    text = ChatScreenL10n.gotIt(),
                    enabled = true,
                    onClick = onDismiss,
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/**
 * Labeled box showing the SAS code in a monospace font, or three dots in the muted color while the
 * code is blank.
 */
@Composable
private fun SecurityCodeField(code: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = ChatsL10n.choose("SAS-код", "SAS code"),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.92f),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Text(
                    text = code.ifBlank { "..." },
                    modifier = Modifier.align(Alignment.Center),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    color = if (code.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/**
 * Full-width rounded button. Without overrides it uses the theme primary color with white content.
 */
@Composable
private fun DialogActionButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = Color.White,
) {
    val actionShape = RoundedCornerShape(22.dp)
    val actionColors = ButtonDefaults.buttonColors(
        containerColor = containerColor,
        contentColor = contentColor,
    )
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = actionShape,
        colors = actionColors,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(vertical = 4.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Uses a clickable Surface rather than a Button, so it gets the muted surface color and centered
 * text without a button's default colors.
 */
@Composable
private fun DialogSecondaryButton(
    text: String,
    onClick: () -> Unit,
) {
    val buttonShape = RoundedCornerShape(22.dp)
    val buttonColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.96f)
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = buttonShape,
        color = buttonColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Fills the shared chat state from the anon state. Attachment preparation is always false and
 * typing users are always empty; messages are remapped on every call.
 */
private fun AnonConversationUiState.asChatUiState(room: WhisperRoomSummary): ChatConversationUiState {
    return ChatConversationUiState(
        isLoading = isLoading,
        isLoadingOlder = isLoadingOlder,
        isSending = isSending,
        isPreparingAttachment = false,
        messages = messages.map { it.toChatMessage(room) },
        draftMessage = draft,
        replyToMessage = replyToMessage,
        errorMessage = errorMessage,
        hasMoreBefore = hasMoreBefore,
        typingUserIds = emptySet(),
    )
}

/**
 * Converts one buffered message to a ChatMessageDto, using synthetic ids for sender and reply
 * sender and choosing names and avatars by consent.
 */
private fun WhisperBufferedMessage.toChatMessage(
    room: WhisperRoomSummary,
): ChatMessageDto {
    // Ownership is decided only by comparing the message's sender tag with the room's own tag.
    val mine = senderTag == room.mySenderTag
    val senderUserId = if (mine) currentUserIdFor(room) else peerUserIdFor(room)
    val peerTitle = anonTitle(room)
    val displayName =
        when {
            mine -> ChatsL10n.choose("Вы", "You")
            // The revealed username is used only with mutual consent and a non-blank name;
            // otherwise the peer falls back to anonTitle. The current user is always shown as You.
            room.myConsent && room.peerConsent && !room.profileUsername.isNullOrBlank() -> room.profileUsername
            else -> peerTitle
        }
    val displayAvatar =
        when {
            mine -> null
            // Unlike the name, the avatar needs only mutual consent and does not require a
            // non-blank username.
            room.myConsent && room.peerConsent -> room.profileAvatarUrl
            else -> null
        }
    val replyTo =
        replyToId?.let {
            val senderIsCurrent = replyToIsCurrentSender
            // replyToIsCurrentSender is relative to this message's sender. A peer message with
            // true gives false, so the quoted message is shown under the peer's title; with false
            // it gives true, so it is shown as You.
            val replyMine =
                when (senderIsCurrent) {
                    true -> mine
                    false -> !mine
                    null -> null
                }
            val replyDisplayName =
                when (replyMine) {
                    true -> ChatsL10n.choose("Вы", "You")
                    false -> peerTitle
                    // With unknown ownership, the stored sender name is preferred for display and
                    // the stored username for the username field. Each falls back to the other
                    // when blank, and both may end up null.
                    null -> replyToSenderName?.takeIf { it.isNotBlank() } ?: replyToSenderUsername?.takeIf { it.isNotBlank() }
                }
            val replyUsername =
                when (replyMine) {
                    true -> ChatsL10n.choose("Вы", "You")
                    false -> peerTitle
                    null -> replyToSenderUsername?.takeIf { it.isNotBlank() } ?: replyToSenderName?.takeIf { it.isNotBlank() }
                }
            // The reply sender id is the current user's only when replyMine is true; false or null
            // both use the peer id.
            ChatMessageReferenceDto(
                id = it,
                content = replyToContent.orEmpty(),
                sender =
                    ChatMessageSenderDto(
                        if (replyMine == true) currentUserIdFor(room) else peerUserIdFor(room),
                        null,
                        ChatMessageSenderProfileDto(
                            name = replyDisplayName,
                            username = replyUsername,
                            avatar = null,
                        ),
                    ),
            )
        }
    // readByMe falls back to true for own messages and stays null for the peer's. Content defaults
    // to an empty string when missing.
    return ChatMessageDto(
        id = id,
        clientMessageId = clientId,
        content = content.orEmpty(),
        createdAt = createdAt,
        readCount = readCount,
        readByMe = readByMe ?: if (mine) true else null,
        kind = kind,
        sender =
            ChatMessageSenderDto(
                senderUserId,
                null,
                ChatMessageSenderProfileDto(
                    name = displayName,
                    username = displayName,
                    avatar = displayAvatar,
                ),
            ),
        replyTo = replyTo,
        attachments = attachments,
    )
}

/**
 * Builds the fake direct chat the shared screens expect. The chat id and the current user id are
 * the same synthetic number, and the peer id is one lower. Name and peer username are both
 * anonTitle.
 */
private fun WhisperRoomSummary.asSyntheticChat(): GroupDto {
    val syntheticId = syntheticGroupId(this)
    // The avatar is shown only with mutual consent and a non-blank username, the same condition
    // anonTitle uses for the revealed name.
    val avatarUrl = if (myConsent && peerConsent && !profileUsername.isNullOrBlank()) profileAvatarUrl else null
    return GroupDto(
        id = syntheticId,
        name = anonTitle(this),
        avatar = avatarUrl,
        type = "anon",
        unread = unreadCount,
        peer = GroupPeerDto(
            id = peerUserIdFor(this),
            username = anonTitle(this),
            avatar = avatarUrl,
        ),
    )
}

// Negative id derived from the room id so it never clashes with real chat ids.
private fun syntheticGroupId(room: WhisperRoomSummary): Int =
    room.id.hashCode().takeIf { it != Int.MIN_VALUE }?.let { -abs(it).coerceAtLeast(1) } ?: -1

/**
 * Equal to the synthetic group id, so it is always at most -1. For example, a room whose id hashes
 * to 42 gets -42, and a hash of -42 also gives -42.
 */
private fun currentUserIdFor(room: WhisperRoomSummary): Int = syntheticGroupId(room)

/**
 * Always one below the current user's id, so the two are distinct. The lowest group id is
 * Int.MIN_VALUE + 1, so subtracting one reaches Int.MIN_VALUE without wrapping.
 */
private fun peerUserIdFor(room: WhisperRoomSummary): Int = syntheticGroupId(room) - 1

/**
 * Title precedence: revealed username with mutual consent, then a non-blank alias, then a
 * non-blank peer name, then a fixed label. Remote rooms get their label before ultra rooms. With
 * no mutual consent and an alias set, the alias is shown.
 */
private fun anonTitle(room: WhisperRoomSummary): String =
    when {
        room.myConsent && room.peerConsent && !room.profileUsername.isNullOrBlank() -> room.profileUsername
        !room.alias.isNullOrBlank() -> room.alias
        !room.peerName.isNullOrBlank() -> room.peerName
        room.whisperBootstrapMode == "remote" -> ChatsL10n.choose("Whisper Remote", "Whisper Remote")
        room.isUltra -> ChatsL10n.choose("Whisper anon", "Whisper anon")
        else -> ChatsL10n.choose("Приватный чат", "Private chat")
    }

/**
 * An online peer always gives the instant label and color. Offline peers get the 72-hour buffered
 * text in BUFFERED mode and the unavailable text in ONLINE_ONLY mode. The when has no else, so a
 * new delivery mode needs its own branch here.
 */
private fun anonDeliveryStatus(
    room: WhisperRoomSummary,
    peerOnline: Boolean,
): Pair<String, Color> =
    when (room.deliveryMode) {
        AnonRoomDeliveryMode.BUFFERED ->
            if (peerOnline) {
                WhisperRoomsL10n.deliveryInstant() to Color(0xFF31C76A)
            } else {
                WhisperRoomsL10n.deliveryBuffered72h() to Color(0xFFE0A106)
            }
        AnonRoomDeliveryMode.ONLINE_ONLY ->
            if (peerOnline) {
                WhisperRoomsL10n.deliveryInstant() to Color(0xFF31C76A)
            } else {
                WhisperRoomsL10n.deliveryUnavailable() to Color(0xFFFF5C5C)
            }
    }
