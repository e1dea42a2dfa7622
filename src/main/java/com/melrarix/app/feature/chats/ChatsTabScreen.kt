/*
 * Renders the chats tab as one view at a time. Each composition walks a fixed chain of early
 * returns (admin screen, opened whisper room, opened conversation, request list, contact invite
 * links, new-message composer), and only when none of them applies does it draw the chat list,
 * followed by the removal, create-flow and join-preview dialogs. Chats and requests come from a
 * ChatsViewModel keyed to the user, whisper rooms from the container's room store, and pending
 * link codes from three deep-link stores, each resolved in its own LaunchedEffect. All screen
 * state lives in remembered holders; the create and join helpers receive MutableState objects and
 * write results back, which the trailing dialogs then read. User actions go through a
 * ChatsTabCallbacks bundle to the ViewModel or the stores.
 */
package com.melrarix.app.feature.chats

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelPlansResponseDto
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.ContactInviteLinkDto
import com.melrarix.app.core.model.ContactInvitePreviewResponseDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupPeerDto
import com.melrarix.app.core.model.InvitePreviewResponseDto
import com.melrarix.app.core.model.PublicGroupDto
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.mergeFollowingState
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.core.network.SocketGroupUpdatedEvent
import com.melrarix.app.ui.home.RequestOverlayMode
import com.melrarix.app.ui.home.SwipeBackChatContainer
import com.melrarix.app.ui.anon.AnonConversationRoute
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The chats tab: requests, the create menu, folders and the chat list with whisper rooms mixed in.
 * Opening a chat shows the conversation (ChatConversationScreen);
 * [openChat] is a chat opened from elsewhere (a notification).
 */
@Composable
fun ChatsTabScreen(
    appContainer: AppContainer,
    currentUser: UserDto,
    modifier: Modifier = Modifier,
    openChat: GroupDto? = null,
) {
    // Keying on the user id gives each signed-in user a separate ViewModel instance, so one
    // account's list is never reused for another.
    val viewModel: ChatsViewModel = viewModel(
        key = "chats_${currentUser.id}",
        factory = ChatsViewModel.factory(appContainer, currentUser),
    )
    // Both flows are collected as state, so a new uiState or room list recomposes the whole tab,
    // including whichever view the chain picks.
    val state by viewModel.uiState.collectAsState()
    val rooms by appContainer.whisperRoomStore.roomsFlow.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // When non-null, this shows the conversation. adminChat is checked earlier in the chain, so an
    // admin screen covers an open chat while both are set.
    var openedChat by remember { mutableStateOf<GroupDto?>(null) }
    var adminChat by remember { mutableStateOf<GroupDto?>(null) }
    // The id alone is kept here; the room itself is looked up in the current room list on every
    // composition.
    var openedRoomId by remember { mutableStateOf<String?>(null) }
    var requestOverlay by remember { mutableStateOf<RequestOverlayMode?>(null) }
    var chatToRemove by remember { mutableStateOf<GroupDto?>(null) }
    // Folder visibility and the chosen folder are restored per user id, and every change made
    // below is saved straight back with ChatsFoldersUiStateStore.save.
    var folders by remember { mutableStateOf(ChatsFoldersUiStateStore.restore(currentUser.id)) }
    var isEditMode by remember { mutableStateOf(false) }
    // Holds the ids of the chats selected in edit mode; "Delete" in the header removes exactly
    // these.
    var selectedChatIds by remember { mutableStateOf(emptySet<Int>()) }

    // Rebuilt on every composition, so each callback sees the current holders. onOpenChat marks
    // the chat active in the ViewModel before showing it, and onFullScreenRouteChanged does
    // nothing on this screen.
    val callbacks = ChatsTabCallbacks(
        onRefresh = { viewModel.refresh() },
        onOpenChat = { chat -> viewModel.setActiveChat(chat.id); openedChat = chat },
        onOpenAnonRoom = { room -> openedRoomId = room.id },
        onRefreshCodeRequests = viewModel::refreshPhoneRequests,
        onRefreshNicknameRequests = viewModel::refreshLoginRequests,
        onRefreshGroupRequests = viewModel::refreshGroupRequests,
        onAcceptCodeRequest = viewModel::acceptPhoneRequest,
        onDeclineCodeRequest = viewModel::declinePhoneRequest,
        onPromoteNicknameRequestToMain = { chat -> viewModel.updateDmTrustState(chat.id, DM_TRUST_TRUSTED) },
        onAcceptGroupRequest = viewModel::acceptGroupInvite,
        onDeclineGroupRequest = viewModel::declineGroupInvite,
        onCreateWhisperRemote = viewModel::createWhisperRemote,
        onTogglePinned = viewModel::togglePinned,
        onToggleMuted = viewModel::toggleMuted,
        onRemoveChat = { chat, action -> viewModel.removeChat(chat, action) },
        onToggleWhisperPinned = { room -> appContainer.whisperRoomStore.togglePinned(room.id) },
        onRemoveWhisperRoom = { room -> appContainer.whisperRoomStore.removeRoom(room.id) },
        onInviteCodeHandled = { code -> appContainer.inviteLinkDeepLinkStore.consume(code) },
        onContactInviteCodeHandled = { code -> appContainer.contactInviteDeepLinkStore.consume(code) },
        onConnectionSettingsSaved = { viewModel.refresh() },
        onFullScreenRouteChanged = { },
    )
    // Keyed on openChat, so a chat passed in from outside opens once, not on every recomposition;
    // null opens nothing.
    LaunchedEffect(openChat) { openChat?.let(callbacks.onOpenChat) }
    // The connection settings are saved in the settings, while this tab is away: it reloads on its return.
    val connectionSettingsSaved by appContainer.sessionStore.connectionSettingsSavedFlow.collectAsState()
    LaunchedEffect(connectionSettingsSaved) {
        if (connectionSettingsSaved) {
            // The flag is consumed in the store before the refresh; if the store then reports
            // false, the relaunched effect does nothing.
            appContainer.sessionStore.consumeConnectionSettingsSaved()
            callbacks.onConnectionSettingsSaved()
        }
    }

    // Create-menu state, handed as holders to the create-flow functions.
    val showCreateMenu = remember { mutableStateOf(false) }
    // Root means the full-screen new-message composer. Any other route, while showCreateMenu is
    // set, shows the create-flow dialog over the chat list instead.
    val createMenuRoute = remember { mutableStateOf(CreateMenuRoute.Root) }
    val createMenuSearchQuery = remember { mutableStateOf("") }
    val createMenuSearchScope = remember { mutableStateOf(NewMessageComposerSearchScope.Contacts) }
    val createMenuRemoteResults = remember { mutableStateOf(emptyList<NewMessageComposerRemoteResult>()) }
    val createMenuRemoteLoading = remember { mutableStateOf(false) }
    // Root or Contact. For a user found by remote search, Contact picks openChatWithUserFromSearch
    // and any other mode picks openChatWithUserFromMenu.
    val createMenuMode = remember { mutableStateOf(NewMessageComposerMode.Root) }
    val newGroupName = remember { mutableStateOf("") }
    val newGroupUsername = remember { mutableStateOf("") }
    val newChannelName = remember { mutableStateOf("") }
    val newChannelUsername = remember { mutableStateOf("") }
    val newChannelVisibility = remember { mutableStateOf(ChannelVisibilityOption.Public) }
    // The create-flow dialog has no control for this, so it stays true unless a helper that
    // receives it changes it.
    val newChannelCommentsEnabled = remember { mutableStateOf(true) }
    val isCreatingGroup = remember { mutableStateOf(false) }
    val isCreatingChannel = remember { mutableStateOf(false) }
    val showCreateGroupDialog = remember { mutableStateOf(false) }
    val showCreateChannelScreen = remember { mutableStateOf(false) }
    // The token field and the three flags after it are handed together to
    // sendPhoneRequestAndClose.
    val tokenInput = remember { mutableStateOf("") }
    val tokenRequestMessage = remember { mutableStateOf("") }
    val showTokenDialog = remember { mutableStateOf(false) }
    val showAttachMessagePrompt = remember { mutableStateOf(false) }
    val showRequestMessageDialog = remember { mutableStateOf(false) }
    // Joining a group by @username or invite token.
    val groupByUsernameInput = remember { mutableStateOf("") }
    val isResolvingGroupByUsername = remember { mutableStateOf(false) }
    val showJoinGroupByUsernameSheet = remember { mutableStateOf(false) }
    val groupInviteTokenInput = remember { mutableStateOf("") }
    val showJoinGroupByTokenSheet = remember { mutableStateOf(false) }
    val isResolvingInvitePreview = remember { mutableStateOf(false) }
    // The group join dialog at the end shows only while this group is set and showGroupJoinPreview
    // is true; closing it clears both.
    val groupJoinGroup = remember { mutableStateOf<PublicGroupDto?>(null) }
    // Blank or not picks the join path in the preview's confirm button. A blank code goes through
    // openPublicGroupPreview, a set one through joinResolvedGroup.
    val groupJoinInviteCode = remember { mutableStateOf("") }
    val groupJoinPendingApproval = remember { mutableStateOf(false) }
    val groupJoinIsJoining = remember { mutableStateOf(false) }
    val showGroupJoinPreview = remember { mutableStateOf(false) }
    // Checked first when joining. A non-null invite preview sends the join through
    // openInviteLinkPreview ahead of any code or group.
    val groupJoinInvite = remember { mutableStateOf<InvitePreviewResponseDto?>(null) }
    val channelJoinInviteCode = remember { mutableStateOf("") }
    val channelJoinCommunity = remember { mutableStateOf<PublicProfileCommunityDto?>(null) }
    val showChannelJoinPreview = remember { mutableStateOf(false) }
    // Joining or subscribing to a channel found by its owner's @username.
    val channelByUsernameInput = remember { mutableStateOf("") }
    val isResolvingChannelByUsername = remember { mutableStateOf(false) }
    val showJoinChannelByUsernameSheet = remember { mutableStateOf(false) }
    // The channel's plans and the chosen plan id decide, in the channel preview, whether plan
    // chips are shown and whether confirming subscribes or joins.
    val channelJoinPlans = remember { mutableStateOf<ChannelPlansResponseDto?>(null) }
    val channelJoinSelectedPlanId = remember { mutableStateOf<Int?>(null) }
    val channelJoinPendingApproval = remember { mutableStateOf(false) }
    val channelJoinIsJoining = remember { mutableStateOf(false) }
    // Contact invites: the links this user hands out and one opened from a link.
    val showContactInviteLinks = remember { mutableStateOf(false) }
    val contactInviteLinks = remember { mutableStateOf(emptyList<ContactInviteLinkDto>()) }
    val contactInviteSaving = remember { mutableStateOf(false) }
    // Either "ONE_TIME" or "REUSABLE", matching the two filter chips. Only REUSABLE shows the
    // max-uses field.
    val contactInviteType = remember { mutableStateOf("ONE_TIME") }
    val contactInviteUsesInput = remember { mutableStateOf("") }
    val contactInvitePreview = remember { mutableStateOf<ContactInvitePreviewResponseDto?>(null) }
    // The code is kept beside its preview because the redeem call needs both.
    val contactInvitePreviewCode = remember { mutableStateOf<String?>(null) }
    val isRedeemingContactInvite = remember { mutableStateOf(false) }
    val showContactInvitePreview = remember { mutableStateOf(false) }

    // Links opened from outside (MainActivity hands them to the deep-link stores): a contact
    // invite shows its preview; a group invite or a public channel link shows the join preview.
    val pendingContactInvite by appContainer.contactInviteDeepLinkStore.pendingCode.collectAsState()
    val pendingGroupInvite by appContainer.inviteLinkDeepLinkStore.pendingCode.collectAsState()
    val pendingChannelSlug by appContainer.publicChannelLinkDeepLinkStore.pendingSlug.collectAsState()
    // Runs once per pending code. A successful preview fetch shows the contact invite dialog, and
    // a failure shows a toast. Either way, the code is then consumed in the deep-link store
    // through onContactInviteCodeHandled, so it is not fetched again.
    LaunchedEffect(pendingContactInvite) {
        val code = pendingContactInvite ?: return@LaunchedEffect
        // Any thrown error is caught here and turned into a toast message through ApiErrorParser.
        runCatching { appContainer.api.contactInvitePreview(code) }
            .onSuccess {
                contactInvitePreview.value = it
                contactInvitePreviewCode.value = code
                showContactInvitePreview.value = true
            }
            .onFailure { ChatsTabScreenContent.showToast(context, ApiErrorParser.toMessage(it)) }
        callbacks.onContactInviteCodeHandled(code)
    }
    // Clearing groupJoinInvite first keeps the preview's confirm button off the invite-preview
    // path. The code is put in the token field so groupInviteTokenJoin resolves it exactly as if
    // it had been typed.
    LaunchedEffect(pendingGroupInvite) {
        val code = pendingGroupInvite ?: return@LaunchedEffect
        groupJoinInvite.value = null
        groupInviteTokenInput.value = code
        groupInviteTokenJoin(
            groupInviteTokenInput, showJoinGroupByTokenSheet, appContainer, callbacks.onInviteCodeHandled, callbacks.onRefresh,
            callbacks.onOpenChat, isResolvingInvitePreview, channelJoinInviteCode, groupJoinInviteCode, channelJoinCommunity,
            showChannelJoinPreview, groupJoinGroup, showGroupJoinPreview, context,
        )
    }
    // A public channel link reuses the join-by-username flow, with the slug as the input. The slug
    // is consumed after the lookup returns, whatever its outcome.
    LaunchedEffect(pendingChannelSlug) {
        val slug = pendingChannelSlug ?: return@LaunchedEffect
        groupJoinInvite.value = null
        groupByUsernameInput.value = slug
        groupByUsernameJoin(
            appContainer, isResolvingGroupByUsername, groupByUsernameInput, context, groupJoinInviteCode, groupJoinGroup,
            groupJoinPendingApproval, showJoinGroupByUsernameSheet, showGroupJoinPreview,
        )
        appContainer.publicChannelLinkDeepLinkStore.consume(slug)
    }

    // First in the chain: while adminChat is set, nothing below is drawn.
    adminChat?.let { chat ->
        // Groups and discussion chats get the group admin screen; everything else is a channel (as ChannelAdminOverlay).
        val close = { adminChat = null }
        // Back only clears adminChat, and openedChat is untouched, so the next composition returns
        // to the conversation that was open beneath.
        SwipeBackChatContainer(onBack = close, modifier = modifier.fillMaxSize()) {
        // The type is upper-cased before comparing, so case does not matter. A null or any other
        // type takes the channel branch.
        if (chat.type?.uppercase() == "GROUP" || chat.type?.uppercase() == "DISCUSSION") {
            // Deleting clears both the admin and the open chat and refreshes, so the tab falls
            // back to the list. A DM opened from here leaves the admin screen first.
            GroupAdminScreen(
                appContainer, chat, onBack = close, onDeleteChannel = { adminChat = null; openedChat = null; viewModel.refresh() }, modifier = Modifier.fillMaxSize(),
                onOpenChat = { dm -> adminChat = null; viewModel.refresh(); callbacks.onOpenChat(dm) },
            )
        } else {
            // Remembered per chat id, so switching to another channel's admin screen starts with
            // no loading flag and no notice.
            val discussionLoading = remember(chat.id) { mutableStateOf(false) }
            val discussionNotice = remember(chat.id) { mutableStateOf("") }
            // Keyed on the notice text, so each new non-empty notice shows one toast.
            LaunchedEffect(discussionNotice.value) {
                discussionNotice.value.takeIf(String::isNotEmpty)?.let { ChatsTabScreenContent.showToast(context, it) }
            }
            // Opening the discussion runs in the screen's coroutine scope. On success the admin
            // screen is closed before the discussion opens through onOpenChat.
            ChannelAdminScreen(
                appContainer, chat, onBack = close,
                onOpenDiscussionChat = { discussion ->
                    scope.launch {
                        openDiscussionChat(
                            discussion.id, chat, appContainer, { viewModel.refresh() }, { adminChat = null; callbacks.onOpenChat(it) },
                            discussionLoading, discussionNotice, mutableStateOf(false),
                        )
                    }
                },
                onRequestChatsRefresh = { viewModel.refresh() },
                // An edit shows at once in the list and in the open chat.
                onGroupUpdated = { updated ->
                    viewModel.applyGroupUpdate(SocketGroupUpdatedEvent(updated.id, updated))
                    if (openedChat?.id == updated.id) openedChat = updated
                },
                onDeleteChannel = { adminChat = null; openedChat = null; viewModel.refresh() }, modifier = Modifier.fillMaxSize(),
            )
        }
        }
        // Ends this composition, so neither the list nor the dialogs below draw over the admin
        // screen.
        return
    }

    // A whisper row opens its room here, as the Whisper tab does.
    rooms.firstOrNull { it.id == openedRoomId }?.let { room ->
        SwipeBackChatContainer(onBack = { openedRoomId = null }, modifier = modifier.fillMaxSize()) {
            AnonConversationRoute(
                appContainer, room, currentUser.id, currentUser.profile?.username, currentUser.profile?.avatar, isVisible = true,
                onBack = { openedRoomId = null }, modifier = Modifier.fillMaxSize().testTag("anon_conversation_${room.id}"),
            )
        }
        // Returns so that only the whisper room is drawn.
        return
    }

    // Everything remembered inside this branch is keyed on chat.id, so opening another chat starts
    // its overlays and profile state fresh.
    openedChat?.let { chat ->
        val closeChat = { viewModel.setActiveChat(null); openedChat = null }
        // The list's copy of the open chat, which group updates keep fresh (copy protection among them).
        val liveChat = state.chats.firstOrNull { it.id == chat.id } ?: chat
        // Chat info and the peer's or a member's public profile open over the chat.
        val conversation: ChatConversationViewModel = viewModel(
            key = "chat_conversation_${chat.id}",
            factory = ChatConversationViewModelFactory(appContainer, chat, currentUser.id),
        )
        // The conversation's ViewModel is keyed per chat id. Its messages feed both the
        // attachments overlay and the sender-profile lookup below.
        val conversationState by conversation.uiState.collectAsState()
        val showAttachments = remember(chat.id) { mutableStateOf(false) }
        // The transition state drives the overlay animation. It is set from showAttachments only
        // in the SideEffect below, so the change applies after the composition commits.
        val attachmentsVisibility = remember(chat.id) { MutableTransitionState(false) }
        val attachmentsShown = showAttachments.value
        SideEffect { attachmentsVisibility.targetState = attachmentsShown }
        // null until the block status has loaded, and it stays null if the call fails or the chat
        // has no peer.
        val attachmentsBlocked = remember(chat.id) { mutableStateOf<Boolean?>(null) }
        val localNotice = remember(chat.id) { mutableStateOf("") }
        val linkedLoading = remember(chat.id) { mutableStateOf(false) }
        val profileData = remember(chat.id) { mutableStateOf<PublicProfileDto?>(null) }
        val profileStats = remember(chat.id) { mutableStateOf<UserStatsResponse?>(null) }
        val profileMedia = remember(chat.id) { mutableStateOf(emptyList<ProfileMediaItemDto>()) }
        val profileCommunity = remember(chat.id) { mutableStateOf<PublicProfileCommunityDto?>(null) }
        val profileOpen = remember(chat.id) { mutableStateOf(false) }
        val profileLoading = remember(chat.id) { mutableStateOf(false) }
        val profileMediaError = remember(chat.id) { mutableStateOf<String?>(null) }
        val profileMediaLoading = remember(chat.id) { mutableStateOf(false) }
        val commentsPost = remember(chat.id) { mutableStateOf<ChatMessageDto?>(null) }
        // Only a DM has a peer. For groups and channels this is null, which hides the profile and
        // whisper buttons and passes no block or report actions to the overlay.
        val peer = chat.peer.takeIf { chat.isDm == true }
        // Whose profile the overlay shows: the DM's peer, or a group member whose name was tapped.
        val profileUser = remember(chat.id) { mutableStateOf(peer) }
        // The user is stored first, so the overlay can show that id and username at once. The
        // profile then loads for a copy of the chat that carries that user as its peer.
        val openUserProfile: (GroupPeerDto?) -> Unit = { user ->
            profileUser.value = user
            scope.launch {
                loadPeerPublicProfile(
                    chat.copy(peer = user), appContainer, profileData, profileStats, profileMedia, profileCommunity, profileOpen,
                    profileLoading, profileMediaError, profileMediaLoading,
                )
            }
        }
        // Block status is fetched once per chat, for DMs only; getOrNull turns a failure into
        // null.
        LaunchedEffect(chat.id) {
            peer?.let { attachmentsBlocked.value = runCatching { appContainer.api.getUserBlockStatus(it.id).blocked }.getOrNull() }
        }
        // Clearing the notice after its toast changes the key back to "", so the same text set
        // again later triggers a new toast.
        LaunchedEffect(localNotice.value) {
            localNotice.value.takeIf(String::isNotEmpty)?.let { ChatsTabScreenContent.showToast(context, it) }
            localNotice.value = ""
        }
        // The Box stacks the attachments, profile and comments overlays over the conversation.
        Box(modifier = modifier.fillMaxSize()) {
        SwipeBackChatContainer(onBack = closeChat, modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().testTag("chat_screen_${chat.id}")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = closeChat, modifier = Modifier.testTag("chat_screen_back")) {
                    Icon(Icons.Rounded.ArrowBack, contentDescription = ChatsL10n.close())
                }
                // The title is drawn from liveChat, so a rename arriving in the list shows at
                // once. Tapping it opens the attachments overlay, which serves as chat info.
                Text(
                    liveChat.chatDisplayTitle(),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f).clickable { showAttachments.value = true }.padding(16.dp).testTag("chat_title"),
                )
                // Only DMs get the profile and whisper buttons. The profile button is disabled
                // while a profile load is running.
                if (peer != null) {
                    TextButton(
                        onClick = { openUserProfile(peer) },
                        enabled = !profileLoading.value,
                        modifier = Modifier.testTag("chat_peer_profile"),
                    ) { Text(ChatsL10n.choose("Профиль", "Profile")) }
                    // The DM moves on into an end-to-end whisper room.
                    TextButton(onClick = { callbacks.onCreateWhisperRemote(chat) }, modifier = Modifier.testTag("chat_whisper")) {
                        Text(ChatsL10n.tabWhisper())
                    }
                }
                ChatCallButtons(appContainer, chat)
            }
            // The list ViewModel's error is shown inside the open chat as well.
            state.errorMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp).testTag("chat_notice")) }
            // A chat opened through this user's nickname asks whether the user knows the contact.
            if (isUntrustedByLogin(chat)) {
                // The ViewModel and the local copy of openedChat are both updated, so this prompt
                // is checked against the new trust state on the next composition, without waiting
                // for the list.
                TextButton(
                    onClick = {
                        viewModel.updateDmTrustState(chat.id, DM_TRUST_TRUSTED_BY_LOGIN)
                        openedChat = chat.copy(dmTrustState = DM_TRUST_TRUSTED_BY_LOGIN)
                    },
                    modifier = Modifier.testTag("chat_trust"),
                ) { Text(ChatsL10n.trustPromptAction()) }
            }
            // Owners and admins of a group or channel reach its administration.
            if (chat.isDm != true && (chat.role == "owner" || chat.role == "admin")) {
                // Roles are compared as exact lowercase strings, so only "owner" and "admin" see
                // this button.
                TextButton(onClick = { adminChat = chat }, modifier = Modifier.testTag("chat_admin")) {
                    Text(ChatsL10n.choose("Управление", "Manage"))
                }
            }
            // A sender's profile is found through the first loaded message with that username,
            // which gives its sender id; a blank username is passed on as null. If no loaded
            // message matches, nothing opens.
            ChatConversationScreen(
                appContainer, liveChat, currentUser.id, Modifier.weight(1f), onOpenComments = { commentsPost.value = it },
                onOpenSenderProfile = { username ->
                    conversationState.messages.firstOrNull { it.sender.username == username }?.let { message ->
                        OpenSenderProfileAction({ sender -> openUserProfile(GroupPeerDto(sender.id, username = username.ifBlank { null })) }, message)()
                    }
                },
            )
        }
        }
        // The null actions and false call flags leave those features unused here. Blocking,
        // reporting and leaving are offered only where their lambdas are non-null.
        ChatAttachmentsOverlay(
            visibilityState = attachmentsVisibility,
            showContent = true,
            chat = liveChat,
            chatId = chat.id,
            messages = conversationState.messages,
            isLoading = conversationState.isLoading,
            // The list's own mute keeps the row and the chat info in step.
            isMuted = !liveChat.mutedAt.isNullOrBlank(),
            onToggleMute = { callbacks.onToggleMuted(liveChat) },
            onOpenMedia = null,
            linkedAction = linkedChatAction(chat, linkedLoading.value) { discussionId ->
                scope.launch {
                    // A discussion id opens that discussion. With no id, the channel's own linked
                    // chat is loaded instead. Both paths report through localNotice and close the
                    // overlay through showAttachments.
                    if (discussionId != null) {
                        loadDiscussionLinkedChat(
                            discussionId, chat, appContainer, { viewModel.refresh() }, callbacks.onOpenChat, linkedLoading, localNotice, showAttachments,
                        )
                    } else {
                        loadChannelLinkedChat(chat, appContainer, { viewModel.refresh() }, callbacks.onOpenChat, linkedLoading, localNotice, showAttachments)
                    }
                }
            },
            onStartCall = null,
            onJoinCall = null,
            canStartCall = false,
            canJoinCall = false,
            onOpenFiles = null,
            onOpenLinks = null,
            onOpenVoice = null,
            onOpenPhotos = null,
            onOpenStarred = null,
            isBlocked = attachmentsBlocked.value,
            onToggleBlock = peer?.let { { scope.launch { toggleUserBlock(attachmentsBlocked, appContainer, it.id, localNotice) } } },
            onReport = peer?.let { { scope.launch { reportUser(appContainer, it.id, localNotice) } } },
            onLeave = if (chat.isDm == true) null else {
                {
                    // Leaving is offered only outside DMs. The callback given to leaveGroup closes
                    // the chat and then refreshes the list.
                    scope.launch {
                        leaveGroup(appContainer, chat, { closeChat(); viewModel.refresh() }, showAttachments, localNotice)
                    }
                }
            },
            onBack = { showAttachments.value = false },
            // Owners and admins switch a group's or channel's copy and screenshot protection here.
            onToggleContentProtection = if (chat.isDm != true && (chat.role == "owner" || chat.role == "admin")) {
                {
                    scope.launch {
                        // The helper writes into a fresh holder, and only a notice it actually
                        // sets is copied into localNotice, which triggers the toast.
                        val notice = mutableStateOf<String?>(null)
                        toggleContentProtection(liveChat, appContainer, notice)
                        notice.value?.let { localNotice.value = it }
                    }
                }
            } else null,
        )
        // With no user chosen, userId falls back to 0. A follow toggle is merged into the loaded
        // stats locally.
        ChatPublicProfileOverlay(
            container = appContainer,
            visible = profileOpen.value,
            userId = profileUser.value?.id ?: 0,
            profile = profileData.value,
            community = profileCommunity.value,
            stats = profileStats.value,
            mediaItems = profileMedia.value,
            isOwnProfile = false,
            username = profileUser.value?.username,
            isFollowing = profileStats.value?.isFollowing == true,
            tab = 0,
            onDismiss = { profileOpen.value = false },
            onToggleFollow = { following -> profileStats.value = mergeFollowingState(profileStats.value ?: UserStatsResponse(), following) },
            onShowNotice = { localNotice.value = it },
            onOpenChat = { dm -> profileOpen.value = false; viewModel.refresh(); callbacks.onOpenChat(dm) },
        )
        // A channel post's comments open over the channel; their count goes back onto the post.
        ChannelCommentsOverlay(
            visible = commentsPost.value != null, container = appContainer, channel = chat, postMessage = commentsPost.value,
            currentUserId = currentUser.id, onDismiss = { commentsPost.value = null },
            onCommentCountChanged = { post, count -> conversation.updateCommentCount(post.channelPostId ?: post.id, count) },
            onShowNotice = { localNotice.value = it }, modifier = Modifier.testTag("channel_comments"),
        )
        }
        // Returns so that the list is not drawn under the open conversation.
        return
    }

    // pendingAccept carries the id of a request to accept, with 0 meaning none. For example,
    // tapping accept on request 42 sets it to 42; the effect finds 42 in the current list, accepts
    // it, and resets to 0, which relaunches the effect and stops at the 0 check.
    requestOverlay?.let { mode ->
        val pendingAccept = remember { mutableIntStateOf(0) }
        LaunchedEffect(pendingAccept.intValue) {
            val id = pendingAccept.intValue
            if (id == 0) return@LaunchedEffect
            when (mode) {
                // Each request is looked up in the current state, so one that has already left the
                // list is skipped.
                RequestOverlayMode.CODE -> state.phoneRequests.firstOrNull { it.id == id }?.let(callbacks.onAcceptCodeRequest)
                RequestOverlayMode.NICKNAME -> state.loginRequests.firstOrNull { it.id == id }?.let(callbacks.onPromoteNicknameRequestToMain)
                RequestOverlayMode.GROUP -> state.groupRequests.firstOrNull { it.id == id }?.let(callbacks.onAcceptGroupRequest)
            }
            pendingAccept.intValue = 0
        }
        Column(modifier = modifier.fillMaxSize().testTag("requests_${mode.name}")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { requestOverlay = null }, modifier = Modifier.testTag("requests_back")) {
                    Icon(Icons.Rounded.ArrowBack, contentDescription = ChatsL10n.close())
                }
                Text(
                    when (mode) {
                        RequestOverlayMode.CODE -> ChatsL10n.codeRequests()
                        RequestOverlayMode.NICKNAME -> ChatsL10n.nicknameRequests()
                        RequestOverlayMode.GROUP -> ChatsL10n.groupRequests()
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                when (mode) {
                    // Rows are built by index over the current lists; declining passes the
                    // request's id straight on.
                    RequestOverlayMode.CODE -> items(state.phoneRequests.size) { index ->
                        PhoneRequestItemContent(index, state.phoneRequests, pendingAccept) { callbacks.onDeclineCodeRequest(it.id) }
                    }
                    RequestOverlayMode.NICKNAME -> {
                        val content = NicknameRequestsItemContent(state.loginRequests, callbacks.onOpenChat, pendingAccept)
                        items(state.loginRequests.size) { index -> content(this, index, currentComposer, 0) }
                    }
                    RequestOverlayMode.GROUP -> {
                        val content = GroupRequestsItemContent(state.groupRequests, callbacks.onDeclineGroupRequest, pendingAccept)
                        items(state.groupRequests.size) { index -> content(this, index, currentComposer, 0) }
                    }
                }
            }
        }
        return
    }

    // Full-screen list of this user's contact invite links, drawn instead of the chat list.
    if (showContactInviteLinks.value) {
        // Keyed on Unit, so it loads once each time this view enters composition. Revoked links
        // are filtered out, and blank error messages show no toast.
        LaunchedEffect(Unit) {
            // Create and revoke wait for the first load: its answer replaces the list and would undo them.
            contactInviteSaving.value = true
            runCatching { appContainer.api.contactInviteLinks().links }.onSuccess { contactInviteLinks.value = it.filter { link -> link.revokedAt == null } }
                .onFailure { error -> ApiErrorParser.toMessage(error).takeIf(String::isNotBlank)?.let { ChatsTabScreenContent.showToast(context, it) } }
            contactInviteSaving.value = false
        }
        val notice: (String) -> Unit = { ChatsTabScreenContent.showToast(context, it) }
        val links = contactInviteLinks.value
        Column(modifier = modifier.fillMaxSize().testTag("contact_invites")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { showContactInviteLinks.value = false }, modifier = Modifier.testTag("contact_invites_back")) {
                    Icon(Icons.Rounded.ArrowBack, contentDescription = ChatsL10n.close())
                }
                Text(ChatsL10n.addContact(), style = MaterialTheme.typography.titleLarge)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp)) {
                // One chip per invite type; the chosen type is the one a new link is created with.
                listOf("ONE_TIME", "REUSABLE").forEach { type ->
                    FilterChip(selected = contactInviteType.value == type, onClick = { contactInviteType.value = type }, label = { Text(ChatsL10n.contactInviteType(type)) })
                }
                // Disabled while contactInviteSaving is set, which includes the first load above.
                TextButton(
                    onClick = CreateLinkAction(scope, notice, contactInviteType, contactInviteUsesInput, contactInviteSaving, appContainer, contactInviteLinks),
                    enabled = !contactInviteSaving.value,
                    modifier = Modifier.testTag("contact_invite_create"),
                ) { Text(ChatsL10n.actionCreate()) }
            }
            // Only reusable links take a maximum number of uses.
            if (contactInviteType.value == "REUSABLE") {
                Box(modifier = Modifier.padding(horizontal = 16.dp)) { CreateFlowField(contactInviteUsesInput, ChatsL10n.contactInviteMaxUses(), "contact_invite_uses") }
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying by link id lets rows keep their state when a link is added or revoked.
                items(
                    count = links.size,
                    key = ContactInviteLinkKey({ it.id }, links),
                    contentType = ContactInviteLinkContentType(ContactInviteLinkNoKey, links),
                ) { index ->
                    contactInviteLinkItem(index, links, context, notice, scope, appContainer, contactInviteSaving, contactInviteLinks)
                }
            }
        }
        return
    }

    // "+" opens the new-message composer; an action's flow opens over the chat list.
    if (showCreateMenu.value && createMenuRoute.value == CreateMenuRoute.Root) {
        // Closing resets the route, the search query, the scope and the remote results together,
        // so the next "+" starts from a clean composer.
        val closeComposer = {
            ChatsTabScreenContent.closeCreateMenu(
                showCreateMenu, createMenuRoute, createMenuSearchQuery, createMenuSearchScope, createMenuRemoteResults, createMenuRemoteLoading,
            )
        }
        NewMessageComposerScreen(
            appContainer, state.chats, createMenuMode, createMenuSearchQuery, createMenuSearchScope, createMenuRemoteResults, createMenuRemoteLoading,
            onActionClick = { key ->
                when (key) {
                    // The composer sends route names as keys. Contact search switches the
                    // composer's mode, and the contact menu opens the invite links. Every other
                    // key must name a CreateMenuRoute entry, because valueOf throws on anything
                    // else.
                    CreateMenuRoute.ContactSearch.name -> createMenuMode.value = NewMessageComposerMode.Contact
                    CreateMenuRoute.ContactMenu.name -> { closeComposer(); showContactInviteLinks.value = true }
                    else -> createMenuRoute.value = CreateMenuRoute.valueOf(key)
                }
            },
            onOpenChat = { chat -> closeComposer(); callbacks.onOpenChat(chat) },
            onOpenRemoteResult = { result ->
                val user = result.user
                val group = result.group
                if (user != null) {
                    // The function reference is chosen on the current mode, and then called with
                    // the same arguments in the screen's scope.
                    val open = if (createMenuMode.value == NewMessageComposerMode.Contact) ::openChatWithUserFromSearch else ::openChatWithUserFromMenu
                    scope.launch {
                        open(
                            user, appContainer, state, callbacks.onRefresh, callbacks.onOpenChat, showCreateMenu, createMenuRoute,
                            createMenuSearchQuery, createMenuSearchScope, createMenuRemoteResults, createMenuRemoteLoading, context,
                        )
                    }
                } else if (group != null) {
                    // For a group result the composer closes, and the invite and code are cleared
                    // so the preview's confirm takes the public-group path. A membershipState of
                    // "pending", in any case, marks it as awaiting approval.
                    closeComposer()
                    groupJoinInvite.value = null
                    groupJoinInviteCode.value = ""
                    groupJoinPendingApproval.value = group.membershipState.equals("pending", ignoreCase = true)
                    groupJoinGroup.value = group
                    showGroupJoinPreview.value = true
                }
            },
            onClose = closeComposer,
            modifier = modifier,
        )
        // Returns so that the composer covers the chat list.
        return
    }

    // Chats are filtered by the selected folder. Whisper rooms are mixed in only under the All
    // folder; other folders show chats only.
    val items = mainChatListItems(
        chats = filterChatsByFolder(state.chats, folders.selectedFolder),
        rooms = if (folders.selectedFolder == ChatsFolderFilter.All) rooms else emptyList(),
        currentUserId = currentUser.id,
    )
    Column(modifier = modifier.fillMaxSize().testTag("chats_tab")) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Text(ChatsL10n.screenTitle(), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f).padding(8.dp))
            if (isEditMode) {
                // Every selected chat is removed with "delete" at once, with no confirmation
                // dialog; then the selection is cleared and edit mode ends.
                TextButton(onClick = {
                    state.chats.filter { it.id in selectedChatIds }.forEach { callbacks.onRemoveChat(it, "delete") }
                    selectedChatIds = emptySet()
                    isEditMode = false
                }, modifier = Modifier.testTag("chats_delete_selected")) { Text(ChatsL10n.actionDelete()) }
                TextButton(onClick = { isEditMode = false; selectedChatIds = emptySet() }) { Text(ChatsL10n.editDone()) }
            }
            // Shows or hides the folder chips, and saves that choice per user.
            TextButton(
                onClick = {
                    folders = folders.copy(visible = !folders.visible)
                    ChatsFoldersUiStateStore.save(currentUser.id, folders)
                },
                modifier = Modifier.testTag("chats_folders_toggle"),
            ) { Text(ChatsL10n.folderTitle(folders.selectedFolder)) }
            Box {
                // The mode is reset to Root before the composer opens, so a previous contact
                // search does not carry over.
                IconButton(onClick = { createMenuMode.value = NewMessageComposerMode.Root; showCreateMenu.value = true }, modifier = Modifier.testTag("chats_create")) {
                    Icon(Icons.Rounded.Add, contentDescription = ChatsL10n.actionCreate())
                }
            }
        }
        // Scrolls sideways: on a narrow phone the three buttons don't fit in one line.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(horizontal = 8.dp).horizontalScroll(rememberScrollState())) {
            TextButton(onClick = { requestOverlay = RequestOverlayMode.CODE }, modifier = Modifier.testTag("chats_requests_CODE")) {
                // Each button shows its request count from the current state.
                Text("${ChatsL10n.codeRequests()} ${state.phoneRequests.size}")
            }
            TextButton(onClick = { requestOverlay = RequestOverlayMode.NICKNAME }, modifier = Modifier.testTag("chats_requests_NICKNAME")) {
                Text("${ChatsL10n.nicknameRequests()} ${state.loginRequests.size}")
            }
            TextButton(onClick = { requestOverlay = RequestOverlayMode.GROUP }, modifier = Modifier.testTag("chats_requests_GROUP")) {
                Text("${ChatsL10n.groupRequests()} ${state.groupRequests.size}")
            }
        }
        if (folders.visible) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(horizontal = 8.dp)) {
                ChatsFolderFilter.entries.forEach { folder ->
                    FilterChip(
                        selected = folders.selectedFolder == folder,
                        onClick = {
                            folders = folders.copy(selectedFolder = folder)
                            ChatsFoldersUiStateStore.save(currentUser.id, folders)
                        },
                        label = { Text(ChatsL10n.folderTitle(folder)) },
                        modifier = Modifier.testTag("chats_folder_${folder.name}"),
                    )
                }
            }
        }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp).testTag("chats_error")) }
        // The empty state appears only when loading has finished, so it does not flash during the
        // first load.
        if (items.isEmpty() && !state.isLoading) {
            Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(ChatsL10n.noChatsTitle(), style = MaterialTheme.typography.titleMedium)
                Text(ChatsL10n.emptySubtitle(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The rows share these callbacks. A removal request only stores the chat in chatToRemove,
        // which opens the confirmation dialog below.
        val rowContent = ChatListItemContent(
            items = items,
            currentUserId = currentUser.id,
            isEditMode = isEditMode,
            selectedChatIds = selectedChatIds,
            onToggleSelection = { id -> selectedChatIds = if (id in selectedChatIds) selectedChatIds - id else selectedChatIds + id },
            onOpenChat = callbacks.onOpenChat,
            onOpenAnonRoom = callbacks.onOpenAnonRoom,
            onCreateWhisperRemote = callbacks.onCreateWhisperRemote,
            onTogglePinned = callbacks.onTogglePinned,
            onToggleMuted = callbacks.onToggleMuted,
            onRequestRemoveChat = { chatToRemove = it },
            onToggleWhisperPinned = callbacks.onToggleWhisperPinned,
            onRemoveWhisperRoom = callbacks.onRemoveWhisperRoom,
            onBeginSelection = { id -> isEditMode = true; selectedChatIds = setOf(id) },
            pageItems = items,
        )
        LazyColumn(modifier = Modifier.fillMaxSize().testTag("chats_list")) {
            // The prefixes keep keys unique across the two kinds, so group 5 gets "g5" and whisper
            // room "5" gets "w5".
            items(
                count = items.size,
                key = ChatListItemKey({ _, item ->
                    when (item) {
                        is MainChatListItem.GroupItem -> "g${item.chat.id}"
                        is MainChatListItem.WhisperItem -> "w${item.room.id}"
                    }
                }, items),
                contentType = ChatListItemContentType(items),
            ) { index -> rowContent(this, index) }
        }
    }

    // Confirming removes the chat with "delete". The extra "promote" button appears only for an
    // owner of a group that is neither a DM nor a channel's root chat.
    chatToRemove?.let { chat ->
        AlertDialog(
            onDismissRequest = { chatToRemove = null },
            title = { Text(if (chat.isDm == true) ChatsL10n.deleteDmTitle() else ChatsL10n.actionDeleteAndLeave()) },
            confirmButton = {
                TextButton(onClick = { chatToRemove = null; callbacks.onRemoveChat(chat, "delete") }, modifier = Modifier.testTag("chat_remove_confirm")) {
                    Text(ChatsL10n.actionDelete())
                }
            },
            // An owner may hand the group to another member and leave it, rather than delete it.
            text = if (chat.isDm != true && !isChannelRootChat(chat) && viewModel.isOwner(chat)) {
                {
                    TextButton(onClick = { chatToRemove = null; callbacks.onRemoveChat(chat, "promote") }, modifier = Modifier.testTag("chat_remove_promote")) {
                        Text(ChatsL10n.actionPromoteAndLeave())
                    }
                }
            } else null,
            dismissButton = { TextButton(onClick = { chatToRemove = null }) { Text(ChatsL10n.cancel()) } },
        )
    }

    // Any route other than Root, while the menu flag is set, opens this dialog over the chat list.
    if (showCreateMenu.value && createMenuRoute.value != CreateMenuRoute.Root) {
        val close = {
            ChatsTabScreenContent.closeCreateMenu(
                showCreateMenu, createMenuRoute, createMenuSearchQuery, createMenuSearchScope, createMenuRemoteResults, createMenuRemoteLoading,
            )
        }
        val route = createMenuRoute.value
        AlertDialog(
            onDismissRequest = close,
            title = {
                Text(
                    when (route) {
                        // Any route not listed here gets the new-group title, and the new-group
                        // fields below.
                        CreateMenuRoute.ContactSearch -> ChatsL10n.searchNewChatTitle()
                        CreateMenuRoute.ContactToken -> ChatsL10n.contactByTokenTitle()
                        CreateMenuRoute.CreateChannel -> ChatsL10n.newChannelTitle()
                        CreateMenuRoute.JoinGroupUsername -> ChatsL10n.joinGroupByUsernameTitle()
                        CreateMenuRoute.JoinChannelUsername -> ChatsL10n.joinChannelByUsernameTitle()
                        CreateMenuRoute.JoinGroupToken -> ChatsL10n.joinGroupByTokenTitle()
                        else -> ChatsL10n.newGroupTitle()
                    }
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each route shows only its own inputs; the channel route adds one visibility
                    // chip per ChannelVisibilityOption.
                    when (route) {
                        CreateMenuRoute.ContactToken -> {
                            CreateFlowField(tokenInput, ChatsL10n.addContactByToken(), "contact_token_input")
                        }
                        CreateMenuRoute.JoinGroupUsername ->
                            CreateFlowField(groupByUsernameInput, ChatsL10n.groupUsernamePlaceholder(), "join_group_username")
                        CreateMenuRoute.JoinChannelUsername -> {
                            Text(ChatsL10n.joinChannelByUsernameMessage())
                            CreateFlowField(channelByUsernameInput, "@username", "join_channel_username")
                        }
                        CreateMenuRoute.JoinGroupToken ->
                            CreateFlowField(groupInviteTokenInput, ChatsL10n.groupInviteTokenPlaceholder(), "join_group_token")
                        CreateMenuRoute.CreateChannel -> {
                            CreateFlowField(newChannelName, ChatsL10n.fieldName(), "new_channel_name")
                            CreateFlowField(newChannelUsername, ChatsL10n.groupFieldUsername(), "new_channel_username")
                            Row {
                                ChannelVisibilityOption.entries.forEach { option ->
                                    FilterChip(
                                        selected = newChannelVisibility.value == option,
                                        onClick = { newChannelVisibility.value = option },
                                        label = { Text(ChatsL10n.channelVisibility(option)) },
                                    )
                                }
                            }
                        }
                        else -> {
                            CreateFlowField(newGroupName, ChatsL10n.fieldName(), "new_group_name")
                            CreateFlowField(newGroupUsername, ChatsL10n.groupFieldUsername(), "new_group_username")
                        }
                    }
                }
            },
            confirmButton = {
                if (route != CreateMenuRoute.ContactSearch) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                when (route) {
                                    // The token is trimmed before sending, so stray spaces from
                                    // pasting are removed.
                                    CreateMenuRoute.ContactToken -> sendPhoneRequestAndClose(
                                        tokenInput.value.trim(), appContainer, callbacks.onRefresh, callbacks.onOpenChat, tokenInput,
                                        tokenRequestMessage, showTokenDialog, showAttachMessagePrompt, showRequestMessageDialog, state, context,
                                        showCreateMenu, createMenuRoute, createMenuSearchQuery, createMenuSearchScope, createMenuRemoteResults,
                                        createMenuRemoteLoading,
                                    )
                                    CreateMenuRoute.JoinGroupUsername -> {
                                        // The invite is cleared so that the join preview uses the
                                        // group that was just found.
                                        groupJoinInvite.value = null
                                        groupByUsernameJoin(
                                            appContainer, isResolvingGroupByUsername, groupByUsernameInput, context, groupJoinInviteCode,
                                            groupJoinGroup, groupJoinPendingApproval, showJoinGroupByUsernameSheet, showGroupJoinPreview,
                                        )
                                        // The dialog closes only if the lookup opened the preview.
                                        // Otherwise it stays open with the typed input, ready for
                                        // another try.
                                        if (showGroupJoinPreview.value) close()
                                    }
                                    CreateMenuRoute.JoinChannelUsername -> {
                                        channelByUsernameJoin(
                                            appContainer, isResolvingChannelByUsername, channelByUsernameInput, context, channelJoinCommunity,
                                            channelJoinPlans, channelJoinSelectedPlanId, channelJoinPendingApproval, channelJoinInviteCode,
                                            showJoinChannelByUsernameSheet, showChannelJoinPreview,
                                        )
                                        // Like the group lookup, this closes only once the channel
                                        // preview is showing.
                                        if (showChannelJoinPreview.value) close()
                                    }
                                    CreateMenuRoute.JoinGroupToken -> {
                                        ChatsTabScreenContent.joinGroupByInviteToken(
                                            groupInviteTokenInput, showJoinGroupByTokenSheet, appContainer, callbacks.onInviteCodeHandled,
                                            callbacks.onRefresh, callbacks.onOpenChat, isResolvingInvitePreview, channelJoinInviteCode,
                                            groupJoinInviteCode, channelJoinCommunity, showChannelJoinPreview, groupJoinGroup,
                                            showGroupJoinPreview, context, groupJoinInvite,
                                        )
                                        // Same rule: the dialog closes only when the token
                                        // resolved to a group preview.
                                        if (showGroupJoinPreview.value) close()
                                    }
                                    CreateMenuRoute.CreateChannel -> createChannelAndClose(
                                        newChannelVisibility, newChannelCommentsEnabled, appContainer, callbacks.onRefresh, callbacks.onOpenChat,
                                        newChannelName, newGroupName, newGroupUsername, newChannelUsername, isCreatingChannel, isCreatingGroup,
                                        showCreateChannelScreen, context, showCreateGroupDialog, showCreateMenu, createMenuRoute,
                                        createMenuSearchQuery, createMenuSearchScope, createMenuRemoteResults, createMenuRemoteLoading,
                                    )
                                    else -> createGroupAndClose(
                                        appContainer, callbacks.onRefresh, callbacks.onOpenChat, newChannelName, newGroupName, newGroupUsername,
                                        newChannelUsername, isCreatingChannel, isCreatingGroup, showCreateChannelScreen, newChannelVisibility,
                                        newChannelCommentsEnabled, context, showCreateGroupDialog, showCreateMenu, createMenuRoute,
                                        createMenuSearchQuery, createMenuSearchScope, createMenuRemoteResults, createMenuRemoteLoading,
                                    )
                                }
                            }
                        },
                        enabled = !isCreatingGroup.value && !isCreatingChannel.value,
                        modifier = Modifier.testTag("create_flow_submit"),
                    ) { Text(if (route == CreateMenuRoute.ContactToken) ChatsL10n.actionSend() else ChatsL10n.actionCreate()) }
                }
            },
            dismissButton = { TextButton(onClick = close) { Text(ChatsL10n.cancel()) } },
        )
    }

    // Shown only while both a group is set and the flag is true.
    groupJoinGroup.value?.takeIf { showGroupJoinPreview.value }?.let { group ->
        AlertDialog(
            onDismissRequest = { showGroupJoinPreview.value = false; groupJoinGroup.value = null },
            title = { Text(group.name ?: ChatsL10n.groupJoinPreviewFallback()) },
            text = {
                Text(
                    if (groupJoinPendingApproval.value) ChatsL10n.groupJoinPreviewPendingMessage()
                    else listOfNotNull(group.username?.let { "@$it" }, group.membersCount?.toString()).joinToString(" · "),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // A group found by @username or link, or an invite opened from the "+" menu, goes
                            // through its preview; a deep-linked invite code joins by that code.
                            val notice: (String) -> Unit = { ChatsTabScreenContent.showToast(context, it) }
                            // After a successful join, all join state is cleared before the
                            // refresh and the open, so a later preview starts empty.
                            val openJoined: (GroupDto) -> Unit = { joined ->
                                showGroupJoinPreview.value = false
                                groupJoinGroup.value = null
                                groupJoinInvite.value = null
                                groupJoinInviteCode.value = ""
                                callbacks.onRefresh()
                                callbacks.onOpenChat(joined)
                            }
                            // The button stays disabled between these two assignments, and also
                            // whenever the group is awaiting approval.
                            groupJoinIsJoining.value = true
                            // Order matters here: an invite preview wins, then a blank code means
                            // a public group, and otherwise the stored code is used for the join.
                            when {
                                groupJoinInvite.value != null -> openInviteLinkPreview(appContainer, openJoined, notice, groupJoinInvite)
                                groupJoinInviteCode.value.isBlank() -> openPublicGroupPreview(appContainer, openJoined, notice, groupJoinGroup)
                                else -> ChatsTabScreenContent.joinResolvedGroup(
                                    appContainer, groupJoinGroup, groupJoinIsJoining, groupJoinInviteCode, groupJoinPendingApproval,
                                    callbacks.onRefresh, callbacks.onOpenChat, showGroupJoinPreview, context,
                                )
                            }
                            groupJoinIsJoining.value = false
                        }
                    },
                    enabled = !groupJoinIsJoining.value && !groupJoinPendingApproval.value,
                    modifier = Modifier.testTag("group_join_preview_join"),
                ) { Text(ChatsL10n.groupJoinPreviewJoin()) }
            },
            dismissButton = {
                TextButton(onClick = { showGroupJoinPreview.value = false; groupJoinGroup.value = null }) { Text(ChatsL10n.close()) }
            },
        )
    }

    channelJoinCommunity.value?.takeIf { showChannelJoinPreview.value }?.let { community ->
        val closePreview = { showChannelJoinPreview.value = false; channelJoinCommunity.value = null }
        val plans = channelJoinPlans.value
        // Payment applies only to a paid channel with no existing subscription that the user is
        // not yet a member of. For example, isPaid true, subscription null and isMember null gives
        // paid; isMember true gives not paid, and no plan chips are shown.
        val paid = plans?.isPaid == true && plans.subscription == null && community.isMember != true
        AlertDialog(
            onDismissRequest = closePreview,
            title = { Text(community.name ?: ChatsL10n.channelJoinPreviewFallback()) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    community.description?.let { Text(it) }
                    // The member count is shown only when the community reports one.
                    community.membersCount?.let { Text(ChatsL10n.choose("Участников: $it", "Members: $it")) }
                    if (channelJoinPendingApproval.value) Text(ChatsL10n.channelJoinPreviewPendingMessage())
                    if (paid) {
                        Text(ChatsL10n.channelJoinPreviewSelectPlan())
                        // One chip per plan. Its label uses the plan's title, or its period's
                        // title when the plan has none, followed by the price.
                        plans?.plans?.forEach { plan ->
                            FilterChip(
                                selected = channelJoinSelectedPlanId.value == plan.id,
                                onClick = { channelJoinSelectedPlanId.value = plan.id },
                                label = { Text("${plan.title ?: ChannelPlanPeriod.from(plan).title()} · ${plan.priceStars} ❤") },
                                modifier = Modifier.testTag("channel_join_plan_${plan.id}"),
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            val planId = channelJoinSelectedPlanId.value
                            // Subscribing needs both paid and a chosen plan. With paid but no plan
                            // chosen, the code falls through to the plain join.
                            if (paid && planId != null) {
                                channelSubscribeResolved(
                                    planId, appContainer, channelJoinCommunity, channelJoinIsJoining, channelJoinInviteCode, callbacks.onRefresh,
                                    callbacks.onOpenChat, showChannelJoinPreview, channelJoinPlans, channelJoinSelectedPlanId,
                                    channelJoinPendingApproval, context,
                                )
                            } else {
                                joinResolvedChannelAction(
                                    appContainer, channelJoinCommunity, channelJoinIsJoining, channelJoinInviteCode, channelJoinPendingApproval,
                                    callbacks.onRefresh, callbacks.onOpenChat, showChannelJoinPreview, channelJoinPlans, channelJoinSelectedPlanId,
                                    context,
                                )
                            }
                        }
                    },
                    enabled = !channelJoinIsJoining.value && !channelJoinPendingApproval.value,
                    modifier = Modifier.testTag("channel_join_preview_join"),
                ) { Text(ChatsL10n.channelJoinPreviewJoin()) }
            },
            dismissButton = { TextButton(onClick = closePreview) { Text(ChatsL10n.close()) } },
        )
    }

    // The title falls back from the inviter's name to their username, then to a generic label.
    contactInvitePreview.value?.takeIf { showContactInvitePreview.value }?.let { preview ->
        AlertDialog(
            onDismissRequest = { showContactInvitePreview.value = false; contactInvitePreview.value = null },
            title = { Text(preview.inviter.name ?: preview.inviter.username ?: ChatsL10n.fallbackNoName()) },
            text = { preview.inviter.username?.let { Text("@$it") } },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Redeeming uses the stored preview and code, and receives the refresh
                            // and open-chat callbacks along with the dialog flag.
                            redeemContactInviteAction(
                                appContainer, callbacks.onRefresh, callbacks.onOpenChat, contactInvitePreview, contactInvitePreviewCode,
                                isRedeemingContactInvite, context, showContactInvitePreview,
                            )
                        }
                    },
                    enabled = !isRedeemingContactInvite.value,
                    modifier = Modifier.testTag("contact_invite_redeem"),
                ) { Text(ChatsL10n.actionCreateChat()) }
            },
            dismissButton = {
                TextButton(onClick = { showContactInvitePreview.value = false; contactInvitePreview.value = null }) { Text(ChatsL10n.cancel()) }
            },
        )
    }
}
