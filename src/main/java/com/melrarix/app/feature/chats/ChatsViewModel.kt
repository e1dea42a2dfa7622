/*
 * Backs the chat list screen: a ChatsUiState flow holds the sorted chats and the pending login,
 * phone-contact and group-invite requests, filled first from the chat cache and then from the
 * server. refresh loads the chat list, then syncs the three request lists and hands the list to
 * the remote whisper manager; realtime socket events either patch single chats in place or start
 * another refresh. Pin, mute, remove and trust changes update the state and cache at once, then
 * call the server and roll back on failure. pendingRemovedChatIds and pendingDmTrustOverrides keep
 * those local changes from being undone by server answers that predate them. joinedGroupIds
 * mirrors the socket group rooms joined for the current list, and accepted E2E phone requests end
 * in protected whisper rooms saved locally.
 */
package com.melrarix.app.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.cache.ChatCacheStore
import com.melrarix.app.core.model.AcceptPhoneContactRequest
import com.melrarix.app.core.model.AnonRoomDeliveryMode
import com.melrarix.app.core.model.CreateUltraAnonRoomRequest
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupInviteRequestDto
import com.melrarix.app.core.model.GroupPeerDto
import com.melrarix.app.core.model.PhoneChatMode
import com.melrarix.app.core.model.PhoneContactRequestDto
import com.melrarix.app.core.model.ToggleGroupMuteRequest
import com.melrarix.app.core.model.ToggleGroupPinRequest
import com.melrarix.app.core.model.UpdateDmTrustStateRequest
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.core.network.MelrarixApiService
import com.melrarix.app.core.network.RealtimeSocketService
import com.melrarix.app.core.network.SocketRequestInvalidationKind
import com.melrarix.app.core.whisper.AnonRoomAuthToken
import com.melrarix.app.core.whisper.RemoteWhisperBootstrapManager
import com.melrarix.app.core.whisper.TokenE2EInviteCrypto
import com.melrarix.app.core.whisper.TokenE2EInvitePayload
import com.melrarix.app.core.whisper.WhisperIds
import com.melrarix.app.core.whisper.WhisperRoomStore
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.WhisperTransportProfile
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * All dependencies come in through factory; currentUser is fixed for the model's life, so the
 * cache is bound to its id once, in init.
 */
class ChatsViewModel(
    internal val api: MelrarixApiService,
    private val realtimeSocket: RealtimeSocketService,
    internal val chatCacheStore: ChatCacheStore,
    private val tokenE2EInviteCrypto: TokenE2EInviteCrypto,
    private val whisperRoomStore: WhisperRoomStore,
    private val remoteWhisperBootstrapManager: RemoteWhisperBootstrapManager,
    internal val currentUser: UserDto
) : ViewModel() {
    /**
     * Internal rather than private so code in the module outside this class can read and change
     * the state directly.
     */
    internal val _uiState = MutableStateFlow(ChatsUiState())
    val uiState: StateFlow<ChatsUiState> = _uiState

    /**
     * Ids of the socket group rooms joined for the current list; syncJoinedGroups diffs each new
     * list against it and onCleared leaves all of them.
     */
    private var joinedGroupIds: Set<Int> = emptySet()
    /**
     * The chat open on screen: its incoming messages don't raise unread, and request polling
     * pauses while any chat is open.
     */
    private var activeChatId: Int? = null
    /**
     * Whether the last connection emission was connected, so a drop after a real connection
     * refreshes while the first not-connected value does not.
     */
    private var hadRealtimeConnection = false
    /**
     * At most one load runs at a time; callers that need its result join this job.
     */
    private var refreshJob: Job? = null
    /**
     * Raised by refresh calls that arrive during a running load and by group-update events; the
     * load loop compares it before and after a pass to decide whether to run again.
     */
    private var reloadRequestCount = 0
    private var requestPollingJob: Job? = null
    /**
     * Normalized trust state per group id that was sent to the server but not yet seen back;
     * applyPendingDmTrustOverrides forces it onto server lists until a list agrees.
     */
    internal val pendingDmTrustOverrides = mutableMapOf<Int, String>()
    /**
     * Chats removed locally; loads filter them out until a server list no longer contains the id.
     */
    internal val pendingRemovedChatIds = mutableSetOf<Int>()

    /**
     * Order matters: the cache must know the user before it is read, cached chats show first, the
     * observers start before the first network load, and the cached list only fills an empty state
     * so a fast network answer wins.
     */
    init {
        chatCacheStore.setActiveUserId(currentUser.id)
        loadCachedChats()
        observeConnection()
        observeRealtime()
        refresh(userInitiated = false)
        startRequestPolling()
    }

    /**
     * A call during a running load only counts itself; the running job loops again. Example: two
     * calls during one pass raise the count from 0 to 2, the pass saw 0, so one more pass runs,
     * sees 2, ends with 2 and stops.
     */
    fun refresh(userInitiated: Boolean = true) {
        if (refreshJob?.isActive == true) {
            reloadRequestCount++
            return
        }

        refreshJob = viewModelScope.launch {
            // Only the first pass reports the caller's flag; reruns are silent, so errors from the
            // request syncs stay out of the UI after it.
            var initiatedByUser = userInitiated
            // A group update or a reload asked for while a load ran may be newer than the answer it
            // read (a protection switched off back on, a chat promoted): the load runs once more, in this
            // same job, so a caller that joins it waits for the last one.
            do {
                // Snapshot per pass: any raise during the pass makes the loop condition true.
                val reloadRequestsBefore = reloadRequestCount
                try {
                    // The full loading state shows only when there are no chats at all; otherwise
                    // the existing list stays visible and only a user refresh shows the refreshing
                    // indicator.
                    _uiState.update {
                        it.copy(
                            isLoading = it.chats.isEmpty(),
                            isRefreshing = initiatedByUser,
                            errorMessage = null
                        )
                    }
                    // One page of up to 200 chats across every scope.
                    val response = api.myGroups(scope = "all", limit = 200)
                    // Pending trust overrides are laid over the answer and locally removed chats
                    // dropped before sorting, so a stale answer can't undo them.
                    val hiddenFiltered = applyPendingDmTrustOverrides(response.groups)
                        .filterNot { pendingRemovedChatIds.contains(it.id) }
                    // The pinned comparator decides first; after it lastMessageAt is compared as
                    // text, newest first, which orders correctly only while timestamps share one
                    // format.
                    val sorted = hiddenFiltered
                        .sortedWith(
                            RefreshThenByIdComparator(
                                RefreshPinnedFirstComparator().thenByDescending { it.lastMessageAt.orEmpty() }
                            )
                        )
                    // Built from the raw answer, before filtering: an id the server still returns
                    // stays pending, and only ids it no longer returns are released.
                    val sortedIds = response.groups.mapTo(mutableSetOf()) { it.id }
                    pendingRemovedChatIds.removeAll { it !in sortedIds }
                    // The reset token rises on success and failure alike, so the UI can end its
                    // refresh gesture either way.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            refreshResetToken = it.refreshResetToken + 1,
                            chats = sorted,
                            errorMessage = null
                        )
                    }
                    // The cache write runs in its own coroutine so the pass doesn't wait on
                    // storage.
                    viewModelScope.launch { writeSortedChats(sorted) }
                    // Socket rooms follow the freshly loaded list.
                    syncJoinedGroups(sorted)
                    // The three syncs run one after another; each reports its error to the UI only
                    // on a user-started pass and otherwise fails quietly.
                    syncLoginRequests(forceErrorIntoUi = initiatedByUser)
                    syncPhoneRequests(forceErrorIntoUi = initiatedByUser)
                    syncGroupRequests(forceErrorIntoUi = initiatedByUser)
                    // Runs last, on the filtered and sorted list, so whisper signals are read from
                    // what the screen shows.
                    remoteWhisperBootstrapManager.processRemoteWhisperSignals(sorted, currentUser.id)
                } catch (error: Throwable) {
                    // A failed load keeps the chats already shown and only sets the message.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            refreshResetToken = it.refreshResetToken + 1,
                            errorMessage = ApiErrorParser.toMessage(error)
                        )
                    }
                }
                initiatedByUser = false
            } while (reloadRequestCount != reloadRequestsBefore)
        }
    }

    /**
     * The first accept never asks the server for a token room; an E2E answer goes to
     * handleAcceptedE2ERequest, any other answer with a group id inserts a placeholder DM and
     * refreshes. Without a group id nothing is added locally.
     */
    fun acceptPhoneRequest(request: PhoneContactRequestDto) {
        viewModelScope.launch {
            try {
                val response = api.acceptPhoneContactRequest(
                    id = request.id,
                    body = AcceptPhoneContactRequest(createTokenE2ERoom = false)
                )
                // The request leaves the list as soon as the server accepts, before the follow-up
                // steps that may still fail.
                removePhoneRequest(request.id)
                if (response.chatMode.equals("E2E", ignoreCase = true)) {
                    handleAcceptedE2ERequest(
                        request = request,
                        reverseInviteToken = response.e2eInviteToken,
                        peerBootstrapPublicKey = response.peerBootstrapPublicKey
                    )
                } else {
                    val groupId = response.groupId
                    if (groupId != null) {
                        insertAcceptedPhoneChatLocally(request, groupId)
                        refresh(userInitiated = false)
                    }
                }
            } catch (error: Throwable) {
                _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * The request is removed only after the server confirms the decline; on failure it stays and
     * the message shows.
     */
    fun declinePhoneRequest(requestId: Int) {
        viewModelScope.launch {
            try {
                api.declinePhoneContactRequest(requestId)
                removePhoneRequest(requestId)
            } catch (error: Throwable) {
                _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * A placeholder chat appears only when the server returns a group id, but the list refreshes
     * in both cases.
     */
    fun acceptGroupInvite(request: GroupInviteRequestDto) {
        viewModelScope.launch {
            try {
                val response = api.acceptGroupInvite(request.id)
                removeGroupRequest(request.id)
                val groupId = response.groupId
                if (groupId != null) {
                    insertAcceptedGroupInviteLocally(request, groupId)
                }
                refresh(userInitiated = false)
            } catch (error: Throwable) {
                _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    fun declineGroupInvite(requestId: Int) {
        viewModelScope.launch {
            try {
                api.declineGroupInvite(requestId)
                removeGroupRequest(requestId)
            } catch (error: Throwable) {
                _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * Only real DMs are eligible; system contacts and groups return without any call.
     */
    fun createWhisperRemote(chat: GroupDto) {
        if (chat.isDm != true || isSystemContact(chat)) return

        viewModelScope.launch {
            try {
                remoteWhisperBootstrapManager.startRemoteWhisperBootstrap(chat, currentUser.id)
                // The list refresh clears the notice as it starts, so it runs first and the notice after it.
                refresh(userInitiated = false)
                // Joining waits for every rerun of the load, including one already running before
                // this call, so the notice below is not cleared by it.
                refreshJob?.join()
                _uiState.update {
                    it.copy(
                        errorMessage = ChatsL10n.choose(
                            ru = "Whisper-запрос отправлен. Ожидаем подтверждение.",
                            en = "Whisper request sent. Waiting for confirmation."
                        )
                    )
                }
            } catch (error: Throwable) {
                _uiState.update {
                    val message = ApiErrorParser.toMessage(error)
                    it.copy(
                        errorMessage = message.ifBlank {
                            ChatsL10n.choose(
                                ru = "Не удалось отправить Whisper-запрос.",
                                en = "Failed to send Whisper request."
                            )
                        }
                    )
                }
            }
        }
    }

    /**
     * Opening a chat clears its unread count in state and cache; null only forgets the open chat.
     */
    fun setActiveChat(groupId: Int?) {
        activeChatId = groupId
        if (groupId != null) {
            val updatedState = _uiState.updateAndGet { state ->
                state.copy(
                    chats = state.chats.map { chat ->
                        if (chat.id == groupId && (chat.unread ?: 0) > 0) chat.copy(unread = 0) else chat
                    }
                )
            }
            persistChatSummaries(updatedState.chats)
        }
    }

    /**
     * The pin flips at once with a local timestamp, then the server's pinnedAt replaces it; on
     * failure the value captured at call time is restored. Example: pinnedAt null gives nextPinned
     * true and a local time until the server answers.
     */
    fun togglePinned(chat: GroupDto) {
        val nextPinned = chat.pinnedAt.isNullOrBlank()
        persistChatSummaries(
            updateChat(chat.id) {
                it.copy(pinnedAt = if (nextPinned) OffsetDateTime.now().toString() else null)
            }
        )
        viewModelScope.launch {
            try {
                val response = api.updateGroupPin(chat.id, ToggleGroupPinRequest(nextPinned))
                persistChatSummaries(updateChat(chat.id) { it.copy(pinnedAt = response.pinnedAt) })
            } catch (error: Throwable) {
                persistChatSummaries(updateChat(chat.id) { it.copy(pinnedAt = chat.pinnedAt) })
                _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * Same optimistic flip, server confirmation and restore-on-failure as togglePinned, applied to
     * mutedAt.
     */
    fun toggleMuted(chat: GroupDto) {
        val nextMuted = chat.mutedAt.isNullOrBlank()
        persistChatSummaries(
            updateChat(chat.id) {
                it.copy(mutedAt = if (nextMuted) OffsetDateTime.now().toString() else null)
            }
        )
        viewModelScope.launch {
            try {
                val response = api.updateGroupMute(chat.id, ToggleGroupMuteRequest(nextMuted))
                persistChatSummaries(updateChat(chat.id) { it.copy(mutedAt = response.mutedAt) })
            } catch (error: Throwable) {
                persistChatSummaries(updateChat(chat.id) { it.copy(mutedAt = chat.mutedAt) })
                _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * The id is marked pending before anything else so a load racing with the server call can't
     * bring the chat back; it is dropped from the login requests too.
     */
    fun removeChat(chat: GroupDto, discussionAction: String? = null) {
        pendingRemovedChatIds += chat.id
        val previousChats = _uiState.value.chats
        val nextChats = previousChats.filterNot { it.id == chat.id }
        _uiState.update { state ->
            state.copy(
                chats = nextChats,
                loginRequests = state.loginRequests.filterNot { it.id == chat.id },
                errorMessage = null
            )
        }
        persistChatSummaries(nextChats)

        viewModelScope.launch {
            try {
                // Branch order matters: login-request chats, then system contacts, then any DM,
                // then owned groups; everyone else simply leaves.
                when {
                    isLoginRequestChat(chat) -> api.leaveLoginRequestChat(chat.id)
                    isSystemContact(chat) -> api.hideSystemContact(chat.id)
                    (chat.isDm == true) || (chat.isPhoneDm == true) -> api.deleteDirectChat(chat.id)
                    // An owner leaves a channel directly; for other groups "delete" deletes it,
                    // "promote" asks the server to promote a member other than the caller before
                    // leaving, and anything else just leaves.
                    isOwner(chat) -> when {
                        chat.type == "channel" -> api.leaveChannel(chat.id)
                        discussionAction == "delete" -> api.deleteGroup(chat.id)
                        discussionAction == "promote" -> {
                            api.promoteGroupMember(
                                groupId = chat.id,
                                profileId = "${chat.id}:ANY",
                                excludeMe = true
                            )
                            api.leaveGroup(chat.id)
                        }
                        else -> api.leaveGroup(chat.id)
                    }
                    else -> api.leaveGroup(chat.id)
                }
                // A load that reads past the removal drops the pending id, so the chat shows again
                // if it comes back (joined again, a hidden contact writes).
                refresh(userInitiated = false)
            } catch (error: Throwable) {
                // Rollback: the pending id is released and the previous list written to the cache,
                // and the refresh restores the shown list from the server.
                pendingRemovedChatIds -= chat.id
                _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
                persistChatSummaries(previousChats)
                refresh(userInitiated = false)
            }
        }
    }

    fun refreshLoginRequests() {
        viewModelScope.launch { syncLoginRequests(forceErrorIntoUi = true) }
    }

    /**
     * Fire-and-forget wrapper: onSuccess runs only after the server accepted and the follow-up
     * refresh was started.
     */
    fun updateDmTrustState(groupId: Int, state: String, onSuccess: (() -> Unit)? = null) {
        viewModelScope.launch {
            try {
                updateDmTrustStateNow(groupId, state)
                onSuccess?.invoke()
            } catch (error: Throwable) {
                _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * The override is recorded only for a state that normalizes to a value, then the lists change
     * at once. On failure the override goes, a refresh restores the server's view and the error is
     * rethrown. On success the override stays until a load returns the same state.
     */
    suspend fun updateDmTrustStateNow(groupId: Int, state: String) {
        normalizedDmTrustState(state)?.let { pendingDmTrustOverrides[groupId] = it }
        applyDmTrustStateLocally(groupId, state)
        try {
            api.updateDmTrustState(groupId, UpdateDmTrustStateRequest(state))
        } catch (error: Throwable) {
            pendingDmTrustOverrides.remove(groupId)
            refresh(userInitiated = false)
            throw error
        }
        refresh(userInitiated = false)
    }

    fun refreshGroupRequests() {
        viewModelScope.launch { syncGroupRequests(forceErrorIntoUi = true) }
    }

    fun refreshPhoneRequests() {
        viewModelScope.launch { syncPhoneRequests(forceErrorIntoUi = true) }
    }

    /**
     * Fills the list from the cache without waiting for the network, and joins socket rooms for it
     * right away.
     */
    private fun loadCachedChats() {
        viewModelScope.launch {
            val cached = chatCacheStore.readChatSummaries()
                .filterNot { pendingRemovedChatIds.contains(it.id) }
            // An empty cache leaves the state untouched for the network load to fill.
            if (cached.isEmpty()) return@launch
            val sorted = sortChats(cached)
            _uiState.update { state ->
                if (state.chats.isEmpty()) state.copy(chats = sorted) else state
            }
            syncJoinedGroups(sorted)
        }
    }

    /**
     * With ironCircleEnabled the list is cleared and the server is not asked; the phone and group
     * syncs follow the same rule.
     */
    private suspend fun syncLoginRequests(forceErrorIntoUi: Boolean) {
        if (currentUser.ironCircleEnabled == true) {
            _uiState.update { it.copy(loginRequests = emptyList()) }
            return
        }

        runCatching {
            // Login requests come from the chat endpoint with their own scope and get the same
            // override and removal filtering as the main list.
            val response = api.myGroups(scope = "loginRequests", limit = 200)
            val requests = sortLoginRequests(
                applyPendingDmTrustOverrides(response.groups)
                    .filter(::isLoginRequestChat)
                    .filterNot { pendingRemovedChatIds.contains(it.id) }
            )
            _uiState.update { it.copy(loginRequests = requests) }
        }.onFailure { error ->
            if (forceErrorIntoUi) {
                _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * Requests are shown newest first; a missing or unparseable createdAt counts as 0 and sorts
     * last. Failures inside token auto-processing surface through this runCatching too.
     */
    private suspend fun syncPhoneRequests(forceErrorIntoUi: Boolean) {
        if (currentUser.ironCircleEnabled == true) {
            _uiState.update { it.copy(phoneRequests = emptyList()) }
            return
        }

        runCatching {
            val response = api.phoneContactRequests()
            val requests = response.requests.sortedWith(
                compareByDescending<PhoneContactRequestDto> {
                    parseCreatedAtEpoch(it.createdAt)
                }
            )
            _uiState.update { it.copy(phoneRequests = requests) }
            autoProcessTokenE2ERequestsIfNeeded(requests)
        }.onFailure { error ->
            if (forceErrorIntoUi) {
                _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * Same pattern as syncPhoneRequests for group invites, without auto-processing.
     */
    internal suspend fun syncGroupRequests(forceErrorIntoUi: Boolean) {
        if (currentUser.ironCircleEnabled == true) {
            _uiState.update { it.copy(groupRequests = emptyList()) }
            return
        }

        runCatching {
            val response = api.incomingGroupInvites()
            val requests = response.requests.sortedWith(
                compareByDescending<GroupInviteRequestDto> { parseCreatedAtEpoch(it.createdAt) }
            )
            _uiState.update { it.copy(groupRequests = requests) }
        }.onFailure { error ->
            if (forceErrorIntoUi) {
                _uiState.update { it.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * E2E requests that already carry an invite token are accepted without user input and their
     * rooms provisioned. Each request is wrapped on its own so one failure doesn't stop the rest.
     */
    private suspend fun autoProcessTokenE2ERequestsIfNeeded(requests: List<PhoneContactRequestDto>) {
        if (currentUser.ironCircleEnabled == true) return
        val tokenE2ERequests = requests.filter {
            it.chatMode == PhoneChatMode.E2E && !it.e2eInviteToken.isNullOrBlank()
        }
        if (tokenE2ERequests.isEmpty()) return

        var didAutoAccept = false
        tokenE2ERequests.forEach { request ->
            runCatching {
                val response = api.acceptPhoneContactRequest(
                    id = request.id,
                    body = AcceptPhoneContactRequest(createTokenE2ERoom = false)
                )
                // The token from the accept answer wins; the one on the request is the fallback.
                val token = response.e2eInviteToken
                    ?.takeIf { it.isNotBlank() }
                    ?: request.e2eInviteToken
                if (!token.isNullOrBlank()) {
                    provisionProtectedRoomFromInvite(
                        inviteToken = token,
                        peerName = request.senderName
                    )
                }
                // Set only when the accept and any provisioning both succeeded.
                didAutoAccept = true
            }
        }

        // The list is fetched again only after at least one accept, so accepted requests
        // disappear; a failure here is not caught in this method.
        if (didAutoAccept) {
            val refreshed = api.phoneContactRequests().requests.sortedWith(
                compareByDescending<PhoneContactRequestDto> {
                    parseCreatedAtEpoch(it.createdAt)
                }
            )
            _uiState.update { it.copy(phoneRequests = refreshed) }
        }
    }

    /**
     * Three outcomes: a reverse invite token from the first accept is decrypted and used;
     * otherwise, with the peer's bootstrap key, a fresh room is sent encrypted to the peer in a
     * second accept; with neither nothing is provisioned.
     */
    private suspend fun handleAcceptedE2ERequest(
        request: PhoneContactRequestDto,
        reverseInviteToken: String?,
        peerBootstrapPublicKey: String?
    ) {
        if (!reverseInviteToken.isNullOrBlank()) {
            provisionProtectedRoomFromInvite(
                inviteToken = reverseInviteToken,
                peerName = request.senderName
            )
            return
        }

        val bootstrapPublicKey = peerBootstrapPublicKey
            ?.takeIf { it.isNotBlank() }
            ?: return
        // A new random room id and secret; the mode string must name an AnonRoomDeliveryMode
        // value, since provisionProtectedRoom passes it to valueOf.
        val payload = TokenE2EInvitePayload(
            rid = tokenE2EInviteCrypto.randomRoomId(),
            secret = tokenE2EInviteCrypto.randomRoomSecret(),
            mode = "BUFFERED"
        )
        val encryptedInvite = tokenE2EInviteCrypto.encrypt(payload, bootstrapPublicKey)
        val response = api.acceptPhoneContactRequest(
            id = request.id,
            body = AcceptPhoneContactRequest(
                createTokenE2ERoom = false,
                bootstrapPublicKey = encryptedInvite
            )
        )
        // If the server answers the second accept with its own token that room is used; otherwise
        // the payload generated here is provisioned.
        val finalInviteToken = response.e2eInviteToken?.takeIf { it.isNotBlank() }
        if (finalInviteToken != null) {
            provisionProtectedRoomFromInvite(
                inviteToken = finalInviteToken,
                peerName = request.senderName
            )
            return
        }
        provisionProtectedRoom(payload, peerName = request.senderName)
    }

    private suspend fun provisionProtectedRoomFromInvite(
        inviteToken: String,
        peerName: String?
    ) {
        // The invite token is decrypted with the current user's id.
        val payload = tokenE2EInviteCrypto.decrypt(inviteToken, currentUser.id)
        provisionProtectedRoom(payload, peerName)
    }

    private suspend fun provisionProtectedRoom(
        payload: TokenE2EInvitePayload,
        peerName: String?
    ) {
        // A rid that parses as a UUID takes its canonical lower-case form, anything else is just
        // lower-cased, so both peers end up with the same room id and derived auth token.
        val normalizedRoomId = runCatching { UUID.fromString(payload.rid).toString().lowercase() }
            .getOrElse { payload.rid.lowercase() }
        val authToken = AnonRoomAuthToken.derive(normalizedRoomId, payload.secret)

        // Server-side room creation is best effort; the room is stored locally either way.
        runCatching {
            // valueOf throws for a mode that names no AnonRoomDeliveryMode; here runCatching
            // swallows that, but the save below reaches valueOf again outside it and the exception
            // reaches the caller.
            api.createUltraAnonRoom(
                CreateUltraAnonRoomRequest(
                    roomId = normalizedRoomId,
                    authToken = authToken,
                    deliveryMode = AnonRoomDeliveryMode.valueOf(payload.mode)
                )
            )
        }

        // A new random sender tag is generated on every save.
        whisperRoomStore.saveOrUpdate(
            WhisperRoomSummary(
                id = normalizedRoomId,
                secret = payload.secret,
                authToken = authToken,
                mySenderTag = WhisperIds.randomSenderTag(),
                deliveryMode = AnonRoomDeliveryMode.valueOf(payload.mode),
                whisperTransportProfile = when (AnonRoomDeliveryMode.valueOf(payload.mode)) {
                    // Buffered rooms get the 72-hour buffer profile and online-only rooms the
                    // relay profile.
                    AnonRoomDeliveryMode.BUFFERED -> WhisperTransportProfile.BUFFER_72H
                    AnonRoomDeliveryMode.ONLINE_ONLY -> WhisperTransportProfile.RELAY_SERVER
                },
                isProtected = true,
                whisperBootstrapMode = "remote"
            )
        )
    }

    private fun removePhoneRequest(requestId: Int) {
        _uiState.update { state ->
            state.copy(phoneRequests = state.phoneRequests.filterNot { it.id == requestId })
        }
    }

    private fun removeGroupRequest(requestId: Int) {
        _uiState.update { state ->
            state.copy(groupRequests = state.groupRequests.filterNot { it.id == requestId })
        }
    }

    /**
     * The placeholder DM is named after the sender's name, then code, then phone, then the
     * localized fallback; it is marked TRUSTED so it lands in the chat list and not among the
     * login requests.
     */
    private fun insertAcceptedPhoneChatLocally(
        request: PhoneContactRequestDto,
        groupId: Int
    ) {
        val username = request.senderCode?.trim()?.takeIf { it.isNotBlank() }
        val phone = request.senderPhone?.trim()?.takeIf { it.isNotBlank() }
        val displayName = request.senderName?.trim()?.takeIf { it.isNotBlank() }
            ?: username
            ?: phone
            ?: ChatsL10n.fallbackDialog()

        val chat = GroupDto(
            id = groupId,
            name = displayName,
            role = "owner",
            joinedAt = OffsetDateTime.now().toString(),
            approvedJoin = true,
            requireApproval = true,
            type = "DM",
            unread = 0,
            peer = GroupPeerDto(
                id = 0,
                username = username ?: phone
            ),
            dmTrustState = "TRUSTED"
        )
        upsertChatLocally(chat)
    }

    private fun insertAcceptedGroupInviteLocally(
        request: GroupInviteRequestDto,
        groupId: Int
    ) {
        // Built from the invite's own fields; a blank group name becomes the localized default.
        val chat = GroupDto(
            id = groupId,
            publicId = request.groupPublicId,
            name = request.groupName?.trim()?.takeIf { it.isNotBlank() }
                ?: ChatsL10n.choose(ru = "Группа", en = "Group"),
            description = request.groupDescription,
            avatar = request.groupAvatar,
            role = "member",
            joinedAt = OffsetDateTime.now().toString(),
            type = request.groupType,
            visibility = request.groupVisibility,
            unread = 0
        )
        upsertChatLocally(chat)
    }

    /**
     * Any chat with the same id is replaced, and sortChats then decides the position. The new list
     * is cached and its socket room joined.
     */
    private fun upsertChatLocally(chat: GroupDto) {
        val chats = _uiState.updateAndGet { state ->
            val next = state.chats
                .filterNot { it.id == chat.id }
                .toMutableList()
                .apply { add(0, chat) }
            state.copy(chats = sortChats(next))
        }.chats
        persistChatSummaries(chats)
        syncJoinedGroups(chats)
    }

    /**
     * Moves a chat between the chat list and the login requests. A state normalizing to "TRUSTED"
     * drops it from the login requests and adds it to the chats if absent; any other state updates
     * it in both lists and adds it to the login requests if absent. Example: chat 7 only in the
     * login requests, trusted: it leaves them, its updated copy is inserted into the chats, and
     * both lists are re-sorted.
     */
    internal fun applyDmTrustStateLocally(groupId: Int, state: String) {
        _uiState.update { current ->
            val normalizedTrustState = normalizedDmTrustState(state)
            var resolvedChat: GroupDto? = null
            val updatedChats = current.chats.map { chat ->
                if (chat.id != groupId) {
                    chat
                } else {
                    // When the id is in both lists, the login-request copy assigned below is the
                    // one kept.
                    chat.copy(dmTrustState = normalizedTrustState).also { resolvedChat = it }
                }
            }.toMutableList()
            val updatedLoginRequests = current.loginRequests.map { chat ->
                if (chat.id != groupId) {
                    chat
                } else {
                    chat.copy(dmTrustState = normalizedTrustState).also { resolvedChat = it }
                }
            }.filterNot { normalizedTrustState == "TRUSTED" && it.id == groupId }
                .toMutableList()

            if (resolvedChat == null) {
                resolvedChat = current.chats.firstOrNull { it.id == groupId }
                    ?.copy(dmTrustState = normalizedTrustState)
                    ?: current.loginRequests.firstOrNull { it.id == groupId }
                        ?.copy(dmTrustState = normalizedTrustState)
            }

            when (normalizedTrustState) {
                "TRUSTED" -> {
                    if (resolvedChat != null && updatedChats.none { it.id == groupId }) {
                        updatedChats.add(0, resolvedChat!!)
                    }
                }
                else -> {
                    if (resolvedChat != null && updatedLoginRequests.none { it.id == groupId }) {
                        updatedLoginRequests.add(0, resolvedChat!!)
                    }
                }
            }

            current.copy(
                chats = sortChats(updatedChats),
                loginRequests = sortLoginRequests(updatedLoginRequests)
            )
        }
    }

    /**
     * Null, blank or unparseable input gives 0, so such entries sort after every dated one in the
     * newest-first lists.
     */
    private fun parseCreatedAtEpoch(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        return runCatching {
            OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        }.getOrDefault(0L)
    }

    /**
     * Refreshes on every connect, and on a disconnect only after a real connection, so the first
     * not-connected emission does no extra load.
     */
    private fun observeConnection() {
        viewModelScope.launch {
            realtimeSocket.isConnected.collectLatest { connected ->
                if (connected) {
                    refresh(userInitiated = false)
                } else if (hadRealtimeConnection) {
                    refresh(userInitiated = false)
                }
                hadRealtimeConnection = connected
            }
        }
    }

    private fun observeRealtime() {
        viewModelScope.launch {
            realtimeSocket.newMessages.collectLatest { message ->
                if (message.kind == "system") return@collectLatest
                val groupId = message.groupId ?: return@collectLatest
                // A message for a chat not in the list changes nothing. Otherwise preview and time
                // are kept when the message lacks them, and unread rises by one unless the chat is
                // open or the sender is the current user. Example: unread null becomes 1.
                _uiState.update { state ->
                    val updated = state.chats.map { chat ->
                        if (chat.id != groupId) {
                            chat
                        } else {
                            chat.copy(
                                lastMessagePreview = message.content ?: chat.lastMessagePreview,
                                lastMessageAt = message.createdAt ?: chat.lastMessageAt,
                                unread = if (activeChatId == groupId || message.sender.id == currentUser.id) {
                                    chat.unread
                                } else {
                                    (chat.unread ?: 0) + 1
                                }
                            )
                        }
                    }
                    state.copy(chats = sortChats(updated))
                }
                // Called with no argument, so it writes the state as it is when called.
                persistChatSummaries()
                // The peer's whisper signal (an invite or its accept) is read from the list, so it
                // takes effect as it arrives.
                if (message.sender.id != currentUser.id && RemoteWhisperBootstrapManager.isSignalContent(message.content)) {
                    refresh(userInitiated = false)
                }
            }
        }
        // Edited messages trigger a full reload rather than a local patch.
        viewModelScope.launch {
            realtimeSocket.updatedMessages.collectLatest {
                refresh(userInitiated = false)
            }
        }
        viewModelScope.launch {
            // A cleared history resets unread and preview, and takes the clear time as the last
            // activity.
            realtimeSocket.historyClearedEvents.collectLatest { event ->
                _uiState.update { state ->
                    state.copy(
                        chats = state.chats.map { chat ->
                            if (chat.id != event.groupId) {
                                chat
                            } else {
                                chat.copy(
                                    unread = 0,
                                    lastMessagePreview = null,
                                    lastMessageAt = event.clearedAt
                                )
                            }
                        }
                    )
                }
                persistChatSummaries()
            }
        }
        viewModelScope.launch {
            realtimeSocket.messageDeletedEvents.collectLatest {
                refresh(userInitiated = false)
            }
        }
        viewModelScope.launch {
            // A new handler is created per read event and given this model.
            realtimeSocket.messageReadEvents.collectLatest { MessageReadHandler(this@ChatsViewModel)(it) }
        }
        viewModelScope.launch {
            // Each kind re-syncs only its own list; any other kind re-syncs all three, quietly.
            realtimeSocket.requestInvalidations.collectLatest { invalidation ->
                when (invalidation) {
                    SocketRequestInvalidationKind.LOGIN_REQUESTS -> syncLoginRequests(forceErrorIntoUi = false)
                    SocketRequestInvalidationKind.PHONE_REQUESTS -> syncPhoneRequests(forceErrorIntoUi = false)
                    SocketRequestInvalidationKind.GROUP_INVITES -> syncGroupRequests(forceErrorIntoUi = false)
                    else -> {
                        syncLoginRequests(forceErrorIntoUi = false)
                        syncPhoneRequests(forceErrorIntoUi = false)
                        syncGroupRequests(forceErrorIntoUi = false)
                    }
                }
            }
        }
        viewModelScope.launch {
            // The count rises before the patch, so a load already in flight runs once more instead
            // of leaving its older answer in place. Only trust state and peer protection are
            // patched here, and a null field in the event keeps the current value.
            realtimeSocket.groupUpdatedEvents.collectLatest { event ->
                reloadRequestCount++
                _uiState.update { state ->
                    state.copy(chats = state.chats.map { chat ->
                        if (chat.id == event.groupId) {
                            chat.copy(
                                dmTrustState = event.group.dmTrustState ?: chat.dmTrustState,
                                peerContentProtectionEnabled = event.group.peerContentProtectionEnabled ?: chat.peerContentProtectionEnabled,
                            )
                        } else {
                            chat
                        }
                    })
                }
                // Patches the rest (name, avatar, protection, ...) and writes the list to the cache.
                applyGroupUpdate(event)
            }
        }
    }

    /**
     * Only the difference is sent to the socket. Example: joined {1, 2} and a new list {2, 3}
     * leave room 1 and join room 3.
     */
    private fun syncJoinedGroups(chats: List<GroupDto>) {
        val nextIds = chats.mapTo(mutableSetOf()) { it.id }
        val removed = joinedGroupIds - nextIds
        val added = nextIds - joinedGroupIds
        removed.forEach(realtimeSocket::leaveGroup)
        added.forEach(realtimeSocket::joinGroup)
        joinedGroupIds = nextIds
    }

    /**
     * Used for local changes; refresh sorts with its own comparator pair.
     */
    internal fun sortChats(chats: List<GroupDto>): List<GroupDto> {
        return chats.sortedWith(
            SortThenByIdComparator(SortPinnedFirstComparator().thenByDescending { it.lastMessageAt.orEmpty() })
        )
    }

    /**
     * Once the server reports the pending state the override is removed from the map and the chat
     * passes unchanged; until then the pending state replaces the server's.
     */
    private fun applyPendingDmTrustOverrides(chats: List<GroupDto>): List<GroupDto> =
        chats.map { chat ->
            val pending = pendingDmTrustOverrides[chat.id] ?: return@map chat
            val normalizedIncoming = normalizedDmTrustState(chat.dmTrustState)
            if (normalizedIncoming == pending) {
                pendingDmTrustOverrides.remove(chat.id)
                chat
            } else {
                chat.copy(dmTrustState = pending)
            }
        }

    /**
     * Role comparison ignores case; a missing role is not owner.
     */
    internal fun isOwner(chat: GroupDto): Boolean {
        val role = chat.role.orEmpty().lowercase()
        return role == "owner"
    }

    /**
     * Only DMs whose peer username, trimmed and lower-cased, matches one of two fixed system names
     * count.
     */
    private fun isSystemContact(chat: GroupDto): Boolean {
        if (chat.isDm != true) return false
        val username = chat.peer?.username?.trim()?.lowercase() ?: return false
        return username == "melrarix.system" || username == "melrarix"
    }

    /**
     * Returns the re-sorted list so callers can hand it straight to persistChatSummaries.
     */
    private fun updateChat(groupId: Int, transform: (GroupDto) -> GroupDto): List<GroupDto> {
        return _uiState.updateAndGet { state ->
            state.copy(
                chats = sortChats(
                    state.chats.map { chat ->
                        if (chat.id == groupId) transform(chat) else chat
                    }
                )
            )
        }.chats
    }

    /**
     * The default list is read at call time, and the write runs in its own coroutine.
     */
    internal fun persistChatSummaries(chats: List<GroupDto> = _uiState.value.chats) {
        viewModelScope.launch {
            chatCacheStore.writeChatSummaries(chats)
        }
    }

    /**
     * Leaves every socket room this model joined before the scope ends.
     */
    override fun onCleared() {
        requestPollingJob?.cancel()
        joinedGroupIds.forEach(realtimeSocket::leaveGroup)
        joinedGroupIds = emptySet()
        super.onCleared()
    }

    /**
     * Every 30 seconds the request lists are re-synced, only while no chat is open and the socket
     * is down, since socket invalidations cover the connected case. Users with ironCircleEnabled
     * are never polled.
     */
    private fun startRequestPolling() {
        if (currentUser.ironCircleEnabled == true) return
        if (requestPollingJob?.isActive == true) return
        requestPollingJob = viewModelScope.launch {
            while (true) {
                delay(30_000)
                if (activeChatId == null && realtimeSocket.isConnected.value.not()) {
                    syncLoginRequests(forceErrorIntoUi = false)
                    syncPhoneRequests(forceErrorIntoUi = false)
                    syncGroupRequests(forceErrorIntoUi = false)
                }
            }
        }
    }

    companion object Companion {
        /**
         * Builds the model from the container's shared services for the given user; the cast holds
         * only when the requested class is ChatsViewModel.
         */
        fun factory(
            container: AppContainer,
            currentUser: UserDto
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatsViewModel(
                    api = container.api,
                    realtimeSocket = container.realtimeSocket,
                    chatCacheStore = container.chatCacheStore,
                    tokenE2EInviteCrypto = container.tokenE2EInviteCrypto,
                    whisperRoomStore = container.whisperRoomStore,
                    remoteWhisperBootstrapManager = container.remoteWhisperBootstrapManager,
                    currentUser = currentUser
                ) as T
        }
    }
}
