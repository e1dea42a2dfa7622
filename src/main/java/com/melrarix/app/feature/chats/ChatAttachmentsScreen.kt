package com.melrarix.app.feature.chats

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelGiftItemDto
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.MessageAttachmentDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState
import kotlinx.coroutines.launch

/**
 * Chat info: the chat's title and status, its actions (mute, calls, content protection, linked
 * chats, block, report, leave) and its attachments by section: media, the channel's gifts, voice
 * and files. Every action that is null stays off the screen.
 */
@Composable
fun ChatAttachmentsScreen(
    group: GroupDto,
    messages: List<ChatMessageDto>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    chatId: Int = group.id,
    currentUserId: Int? = null,
    query: String? = null,
    isLoading: Boolean = false,
    isMuted: Boolean? = null,
    onToggleMute: (() -> Unit)? = null,
    onOpenMedia: (() -> Unit)? = null,
    onStartCall: ((CallRouteMode) -> Unit)? = null,
    onJoinCall: ((CallRouteMode) -> Unit)? = null,
    canStartCall: Boolean = false,
    canJoinCall: Boolean = false,
    onOpenFiles: (() -> Unit)? = null,
    onOpenLinks: (() -> Unit)? = null,
    onOpenVoice: (() -> Unit)? = null,
    onOpenPhotos: (() -> Unit)? = null,
    onOpenStarred: (() -> Unit)? = null,
    onOpenPinned: (() -> Unit)? = null,
    linkedAction: ChatAttachmentsLinkedChatAction? = null,
    secondaryLinkedAction: ChatAttachmentsLinkedChatAction? = null,
    onOpenThread: (() -> Unit)? = null,
    onOpenMembers: (() -> Unit)? = null,
    chatTitleOverride: String? = null,
    chatStatusText: String? = null,
    isDirectChat: Boolean = group.isDm == true,
    onStartAudioCall: ((CallRouteMode) -> Unit)? = null,
    onStartVideoCall: ((CallRouteMode) -> Unit)? = null,
    contentProtectionEnabled: Boolean = group.contentProtectionEnabled == true,
    contentProtectionPeerEnabled: Boolean = group.peerContentProtectionEnabled == true,
    onToggleContentProtection: (() -> Unit)? = null,
    isBlocked: Boolean? = null,
    onToggleBlock: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    onLeave: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val container = remember(context) { AppContainer.from(context) }
    val scope = rememberCoroutineScope()
    val palette = AttachmentsPalette(
        background = MaterialTheme.colorScheme.background,
        card = MaterialTheme.colorScheme.surface,
        cardAlt = MaterialTheme.colorScheme.surfaceVariant,
        selected = AttachmentsBlue,
        textPrimary = MaterialTheme.colorScheme.onBackground,
        textSecondary = MaterialTheme.colorScheme.onSurfaceVariant,
        tileBackground = MaterialTheme.colorScheme.surfaceVariant,
    )
    val isChannel = group.type.equals("CHANNEL", ignoreCase = true)
    val section = remember(chatId) { mutableStateOf(ChatAttachmentsSection.Media) }
    val channelGifts = remember(chatId) { mutableStateOf(emptyList<ChannelGiftItemDto>()) }
    val channelGiftsCount = remember(chatId) { mutableStateOf(0) }
    val hasLoadedChannelGifts = remember(chatId) { mutableStateOf(false) }
    val isLoadingChannelGifts = remember(chatId) { mutableStateOf(false) }
    val selectedGift = remember(chatId) { mutableStateOf<ChannelGiftItemDto?>(null) }
    val giftProfileUserId = remember(chatId) { mutableStateOf<Int?>(null) }
    val giftProfile = remember(chatId) { mutableStateOf<PublicProfileDto?>(null) }
    val giftProfileCommunity = remember(chatId) { mutableStateOf<PublicProfileCommunityDto?>(null) }
    val giftProfileStats = remember(chatId) { mutableStateOf<UserStatsResponse?>(null) }
    val giftProfileMedia = remember(chatId) { mutableStateOf(emptyList<ProfileMediaItemDto>()) }
    val giftProfileMediaLoading = remember(chatId) { mutableStateOf(false) }
    val giftProfileMediaError = remember(chatId) { mutableStateOf("") }
    val giftProfileFollowLoading = remember(chatId) { mutableStateOf(false) }
    val giftProfileOpen = remember(chatId) { mutableStateOf(false) }
    val localNotice = remember { mutableStateOf("") }
    BackHandler(onBack = onBack)
    @Composable
    fun InfoAction(label: String, tag: String, onClick: () -> Unit) {
        TextButton(onClick = onClick, modifier = Modifier.testTag(tag)) { Text(label, color = AttachmentsBlue) }
    }
    fun sectionTitle(section: ChatAttachmentsSection): String = when (section) {
        ChatAttachmentsSection.Media -> ChatsL10n.choose("Медиа", "Media")
        ChatAttachmentsSection.Gifts -> ChatsL10n.choose("Подарки", "Gifts")
        ChatAttachmentsSection.Voice -> ChatsL10n.choose("Голосовые", "Voice")
        ChatAttachmentsSection.Files -> ChatsL10n.choose("Файлы", "Files")
    }
    fun MessageAttachmentDto.isMediaAttachment(): Boolean =
        type.equals("IMAGE", ignoreCase = true) || type.equals("VIDEO", ignoreCase = true) ||
            mimeType?.startsWith("image/") == true || mimeType?.startsWith("video/") == true
    fun MessageAttachmentDto.isVoiceAttachment(): Boolean =
        type.equals("VOICE", ignoreCase = true) || type.equals("AUDIO", ignoreCase = true) || mimeType?.startsWith("audio/") == true
    // Hands a downloaded attachment to whichever app views its type; nothing happens when none does.
    fun viewAttachment(context: android.content.Context, attachment: MessageAttachmentDto) {
        val uri = attachment.localUri ?: return
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), attachment.mimeType ?: "*/*")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }

    val needle = query?.trim().orEmpty()
    val entries = messages.flatMap { message ->
        message.attachments.orEmpty().map { ChatAttachmentEntry(message, it, isMine = message.sender.id == currentUserId) }
    }.filter { entry ->
        needle.isEmpty() || entry.attachment.fileName?.contains(needle, ignoreCase = true) == true ||
            entry.message.content.contains(needle, ignoreCase = true)
    }.sortedByDescending { it.message.createdAt }
    val media = entries.filter { it.attachment.isMediaAttachment() }
    val voice = entries.filter { !it.attachment.isMediaAttachment() && it.attachment.isVoiceAttachment() }
    val files = entries - media.toSet() - voice.toSet()
    val availableSections = ChatAttachmentsSection.entries.filter { it != ChatAttachmentsSection.Gifts || isChannel }
    LaunchedEffect(isChannel) { chatAttachmentsSectionFallback(availableSections, section) }
    LaunchedEffect(chatId) { chatAttachmentsPrefetchBalance(container.callHeartsBillingStore) }
    // A channel's gift count shows on its section chip before the section opens.
    LaunchedEffect(chatId) {
        loadChannelGiftsIfChannel(group, isLoadingChannelGifts, hasLoadedChannelGifts, container, channelGifts, channelGiftsCount, localNotice)
    }
    LaunchedEffect(section.value, chatId) {
        loadGiftsWhenSectionOpened(
            group, section, hasLoadedChannelGifts, isLoadingChannelGifts, container, channelGifts, channelGiftsCount, localNotice,
        )
    }
    val onOpenAttachment: (ChatAttachmentEntry) -> Unit = { entry ->
        val local = container.chatAttachmentDownloadStore.localUriFor(entry.attachment)
        if (local == null) {
            container.chatAttachmentDownloadStore.ensureDownloaded(entry.attachment)
        } else {
            viewAttachment(context, entry.attachment.copy(localUri = local))
        }
    }

    Column(modifier = modifier.fillMaxSize().background(palette.background).testTag("chat_info_$chatId")) {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("chat_info_back")) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = ChatsL10n.close())
            }
            Column {
                Text(
                    chatTitleOverride ?: group.chatDisplayTitle(),
                    style = MaterialTheme.typography.titleLarge,
                    color = palette.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val status = chatStatusText ?: group.username?.let { "@$it" }
                status?.let { Text(it, color = palette.textSecondary, style = MaterialTheme.typography.bodySmall) }
            }
        }
        val protection = when {
            isChannel && contentProtectionEnabled -> ContentProtectionIndicatorState.ViewOnly
            contentProtectionEnabled && contentProtectionPeerEnabled -> ContentProtectionIndicatorState.Both
            contentProtectionEnabled -> ContentProtectionIndicatorState.Own
            contentProtectionPeerEnabled -> ContentProtectionIndicatorState.Peer
            else -> null
        }
        protection?.let {
            Text(it.message, color = it.tint, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp))
        }
        @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(horizontal = 8.dp)) {
            onToggleMute?.let {
                InfoAction(if (isMuted == true) ChatsL10n.actionUnmute() else ChatsL10n.actionMute(), "chat_info_mute", it)
            }
            val audioCall = onStartAudioCall ?: onStartCall?.takeIf { canStartCall }
            audioCall?.let { InfoAction(ChatsL10n.choose("Звонок", "Call"), "chat_info_call") { it(CallRouteMode.Auto) } }
            onStartVideoCall?.let { InfoAction(ChatsL10n.choose("Видео", "Video"), "chat_info_video") { it(CallRouteMode.Auto) } }
            onJoinCall?.takeIf { canJoinCall }?.let {
                InfoAction(ChatsL10n.choose("Присоединиться", "Join call"), "chat_info_join_call") { it(CallRouteMode.Auto) }
            }
            onToggleContentProtection?.let {
                InfoAction(
                    if (contentProtectionEnabled) ChatsL10n.choose("Снять защиту", "Allow copying")
                    else ChatsL10n.choose("Защитить от копирования", "Protect from copying"),
                    "chat_info_protection",
                    it,
                )
            }
            onOpenMembers?.let { InfoAction(ChatsL10n.choose("Участники", "Members"), "chat_info_members", it) }
            onOpenThread?.let { InfoAction(ChatsL10n.choose("Обсуждение", "Discussion"), "chat_info_thread", it) }
            onOpenPinned?.let { InfoAction(ChatsL10n.choose("Закреплённые", "Pinned"), "chat_info_pinned", it) }
            onOpenStarred?.let { InfoAction(ChatsL10n.choose("Избранное", "Starred"), "chat_info_starred", it) }
            onOpenMedia?.let { InfoAction(ChatsL10n.choose("Медиа", "Media"), "chat_info_open_media", it) }
            onOpenPhotos?.let { InfoAction(ChatsL10n.choose("Фото", "Photos"), "chat_info_open_photos", it) }
            onOpenFiles?.let { InfoAction(ChatsL10n.choose("Файлы", "Files"), "chat_info_open_files", it) }
            onOpenLinks?.let { InfoAction(ChatsL10n.choose("Ссылки", "Links"), "chat_info_open_links", it) }
            onOpenVoice?.let { InfoAction(ChatsL10n.choose("Голосовые", "Voice"), "chat_info_open_voice", it) }
            onToggleBlock?.let {
                InfoAction(
                    if (isBlocked == true) ChatsL10n.choose("Разблокировать", "Unblock") else ChatsL10n.choose("Заблокировать", "Block"),
                    "chat_info_block",
                    it,
                )
            }
            onReport?.let { InfoAction(ChatsL10n.choose("Пожаловаться", "Report"), "chat_info_report", it) }
            onLeave?.let { InfoAction(ChatsL10n.choose("Покинуть", "Leave"), "chat_info_leave", it) }
        }
        listOfNotNull(linkedAction, secondaryLinkedAction).forEach { action ->
            Column(
                modifier = Modifier.fillMaxWidth().clickable(enabled = !action.isLoading, onClick = action.onClick)
                    .padding(horizontal = 16.dp, vertical = 8.dp).testTag("chat_info_linked_${action.title}"),
            ) {
                action.eyebrow?.let { Text(it, color = action.tint, style = MaterialTheme.typography.labelSmall) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(action.icon, contentDescription = null, tint = action.tint)
                    Text(action.title, color = palette.textPrimary)
                }
                action.subtitle?.let { Text(it, color = palette.textSecondary, style = MaterialTheme.typography.bodySmall) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(horizontal = 8.dp)) {
            availableSections.forEach { option ->
                val count = when (option) {
                    ChatAttachmentsSection.Media -> media.size
                    ChatAttachmentsSection.Gifts -> channelGiftsCount.value
                    ChatAttachmentsSection.Voice -> voice.size
                    ChatAttachmentsSection.Files -> files.size
                }
                FilterChip(
                    selected = section.value == option,
                    onClick = { section.value = option },
                    label = { Text("${sectionTitle(option)} $count") },
                    modifier = Modifier.testTag("chat_info_section_${option.name}"),
                )
            }
        }
        if (localNotice.value.isNotEmpty()) {
            Text(localNotice.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
        }
        val shown = when (section.value) {
            ChatAttachmentsSection.Media -> media
            ChatAttachmentsSection.Voice -> voice
            ChatAttachmentsSection.Files -> files
            ChatAttachmentsSection.Gifts -> emptyList()
        }
        val empty = if (section.value == ChatAttachmentsSection.Gifts) channelGifts.value.isEmpty() else shown.isEmpty()
        if (empty && !isLoading && !isLoadingChannelGifts.value) {
            Text(
                ChatsL10n.choose("Здесь пока ничего нет", "Nothing here yet"),
                color = palette.textSecondary,
                modifier = Modifier.padding(24.dp).testTag("chat_info_empty"),
            )
        }
        when (section.value) {
            ChatAttachmentsSection.Media -> {
                val item = MediaAttachmentsGridItem(media, container.chatAttachmentDownloadStore, palette, onOpenAttachment, container.sessionStore)
                LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize()) {
                    items(media.size) { index -> item(this, index) }
                }
            }
            ChatAttachmentsSection.Gifts -> {
                // The grid's size and its items come from the same list, read once here.
                val giftList = channelGifts.value
                val gifts = ChannelGiftsGridItemContent(giftList, 112.dp) { gift ->
                    scope.launch {
                        openSelectedGiftSenderProfile(
                            gift, container, selectedGift, giftProfileUserId, giftProfile, giftProfileCommunity, giftProfileStats,
                            giftProfileMedia, giftProfileMediaLoading, giftProfileMediaError, giftProfileFollowLoading, giftProfileOpen, localNotice,
                        )
                    }
                }
                LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize()) {
                    items(giftList.size) { index -> with(gifts) { Content(index) } }
                }
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(shown.size) { index ->
                    val entry = shown[index]
                    val store = container.chatAttachmentDownloadStore
                    val state = store.stateFor(entry.attachment)
                    val resolved = (state.localUri ?: store.localUriFor(entry.attachment))
                        ?.let { entry.attachment.copy(localUri = it) } ?: entry.attachment
                    val action = DownloadAttachmentAction(state, { attachment -> viewAttachment(context, attachment) }, resolved, store, entry)
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = action).padding(horizontal = 16.dp, vertical = 10.dp)
                            .testTag("chat_info_file_${entry.attachment.id}"),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(entry.attachment.fileName ?: entry.attachment.type, color = palette.textPrimary, maxLines = 1)
                            Text(
                                ChatsL10n.formatChatTimestamp(entry.message.createdAt).orEmpty(),
                                color = palette.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(
                            when (state.status) {
                                com.melrarix.app.core.media.ChatAttachmentDownloadStore.Status.Downloaded -> ChatsL10n.choose("Открыть", "Open")
                                com.melrarix.app.core.media.ChatAttachmentDownloadStore.Status.Downloading -> "${(state.progress * 100).toInt()}%"
                                else -> ChatsL10n.choose("Скачать", "Download")
                            },
                            color = AttachmentsBlue,
                        )
                    }
                }
            }
        }
    }

    giftProfileUserId.value?.let { userId ->
        ChatPublicProfileOverlay(
            container = container,
            visible = giftProfileOpen.value,
            userId = userId,
            profile = giftProfile.value,
            community = giftProfileCommunity.value,
            stats = giftProfileStats.value,
            mediaItems = giftProfileMedia.value,
            isOwnProfile = userId == currentUserId,
            username = selectedGift.value?.sender?.username,
            isFollowing = giftProfileStats.value?.isFollowing == true,
            tab = 0,
            onDismiss = { giftProfileOpen.value = false },
            onToggleFollow = { following -> giftProfileStats.value = mergeFollowingState(giftProfileStats.value ?: UserStatsResponse(), following) },
            onShowNotice = { localNotice.value = it },
        )
    }
}

