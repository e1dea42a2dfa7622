/*
 * Runs the chat screen for one anonymous room. It keeps a UI state flow built from the room's
 * stored messages merged with pages fetched through the buffered transport. It pushes relay stubs,
 * presence pings and signed hello/ready signals over the anon socket. Refresh, polling, paging and
 * decoded relay messages all take the same path: applySystemMessages applies and strips system
 * messages, mergeMessages folds in the rest, the merged list replaces the stored list, visible
 * messages go to the state, and read receipts go out. Making the chat visible starts polling
 * (buffered rooms only) and the socket collectors; hiding it or clearing the model cancels every
 * job and leaves the socket room. Ack sets, pending receipts, hello flags and timestamps are plain
 * fields, shared by the coroutines launched in viewModelScope.
 */
package com.melrarix.app.ui.anon

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.AnonChatMessageDto
import com.melrarix.app.core.model.AnonRoomDeliveryMode
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.network.AnonRelayEnvelope
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.core.whisper.AnonPayloadDto
import com.melrarix.app.core.whisper.AnonRelayCrypto
import com.melrarix.app.core.whisper.WhisperBufferedMessage
import com.melrarix.app.core.whisper.WhisperBufferedTransport
import com.melrarix.app.core.whisper.WhisperIds
import com.melrarix.app.core.whisper.WhisperMessageStore
import com.melrarix.app.core.whisper.WhisperRoomStore
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.WhisperSignalCrypto
import com.melrarix.app.core.whisper.WhisperSignalPayload
import com.melrarix.app.core.whisper.WhisperSignalV2Session
import com.melrarix.app.core.whisper.WhisperVerificationStatus
import com.melrarix.app.core.whisper.WhisperVerificationStore
import com.melrarix.app.core.whisper.isUserVisible
import com.melrarix.app.ui.whisper.WhisperRoomsL10n
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import kotlin.math.abs

/**
 * One instance serves one roomId. Room data is re-read from roomStore on every access, while
 * messages live in messageStore under messageScope.
 */
class AnonConversationViewModel(
    private val appContext: Context,
    private val currentUserId: Int,
    internal val roomId: String,
    private val roomStore: WhisperRoomStore,
    internal val messageStore: WhisperMessageStore,
    internal val transport: WhisperBufferedTransport,
    internal val anonSocket: AnonSocketService,
    private val verificationStore: WhisperVerificationStore,
) : ViewModel() {
    /**
     * Every read and write to messageStore passes this fixed scope, so this screen only sees
     * messages stored under the same key.
     */
    internal val messageScope = MESSAGE_SCOPE
    /**
     * Generated fresh for each view model instance and never rotated. Every hello carries its
     * public half, so a recreated screen presents a new ratchet key and derives a new session id.
     */
    private val localRatchetKey = X25519PrivateKeyParameters(SecureRandom())
    /**
     * Internal so the relay collector, which is handed this instance, can update the state
     * directly.
     */
    internal val _uiState = MutableStateFlow(AnonConversationUiState())
    val uiState: StateFlow<AnonConversationUiState> = _uiState

    private var messageJob: Job? = null
    private var relayJob: Job? = null
    private var socketStateJob: Job? = null
    private var deferredRefreshJob: Job? = null
    private var presenceJob: Job? = null
    private var pollingJob: Job? = null
    private var helloRetryJob: Job? = null
    /**
     * Set inside the send coroutine and cleared after both outcomes. Together with isSending it
     * keeps a second tap from starting another send.
     */
    private var sendInFlight = false
    private var chatVisible = false
    /**
     * didSendHello only blocks unforced hellos; forced ones are limited by lastHelloSentAtMs
     * instead.
     */
    private var didSendHello = false
    /**
     * Ready is sent at most once per instance, after the first verified hello.
     */
    private var didSendReady = false

    /**
     * Null until a hello passes verifyHello; confirmSas passes whatever is here to the
     * verification store.
     */
    private var peerIdentityKey: ByteArray? = null
    /**
     * Starts as a random UUID and is replaced by a value derived from both ratchet public keys
     * once a peer hello is verified.
     */
    private var sessionId: String = UUID.randomUUID().toString()
    /**
     * Ids this device has sent read receipts for; sendIncomingReadReceipt fills it. Ids still
     * present here or in ackInFlightMessageIds are skipped, so no receipt is sent twice.
     */
    internal val ackedMessageIds = linkedSetOf<Int>()
    /**
     * Ids whose receipt is being sent right now; each send clears its own ids when it finishes.
     */
    internal val ackInFlightMessageIds = linkedSetOf<Int>()
    /**
     * Read receipts naming own messages that were not in the local list when the receipt arrived.
     * Each id is consumed once, when that message later shows up in a merge or a send result, and
     * bumps its readCount to at least 1.
     */
    private val pendingReadReceiptIds = linkedSetOf<Int>()
    /**
     * The add result doubles as the "first time seen" test in applySystemMessages.
     */
    private val appliedSystemMessageIds = linkedSetOf<Int>()
    private var lastHelloSentAtMs: Long = 0L
    private var lastPresenceSentAtMs: Long = 0L
    /**
     * Stamped whenever a socket message for this room arrives; polling skips its fetch while this
     * is recent.
     */
    internal var lastLiveTransportActivityAtMs: Long = 0L
    /**
     * Null until the first peer presence ping, which keeps the peer offline.
     */
    private var peerLastSeenAtMs: Long? = null
    /**
     * Keeps join and leave paired, so a second visibility change doesn't join twice.
     */
    private var joinedByConversation = false
    /**
     * Created once a sender tag exists; its bundle rides along in every hello.
     */
    private var signalV2Session: WhisperSignalV2Session? = null

    /**
     * Reads through to the store each time, so methods copy it into a local once and work on that
     * snapshot.
     */
    private val room: WhisperRoomSummary?
        get() = roomStore.room(roomId)

    /**
     * Active users are set before anything reads the stores, and the cached messages and
     * verification status are in the state before the screen becomes visible.
     */
    init {
        roomStore.setActiveUserId(currentUserId)
        messageStore.setActiveUserId(currentUserId)
        // A blank or missing sender tag leaves the session null; ensureSenderTag creates it when a
        // tag is assigned.
        room?.mySenderTag?.takeIf { it.isNotBlank() }?.let { senderTag ->
            signalV2Session = WhisperSignalV2Session(roomId = roomId, mySenderTag = senderTag)
        }
        seedVerificationState()
        loadCached()
    }

    fun updateDraft(value: String) {
        _uiState.update { it.copy(draft = value) }
    }

    fun beginReply(message: ChatMessageDto) {
        _uiState.update { it.copy(replyToMessage = message) }
    }

    fun cancelReply() {
        _uiState.update { it.copy(replyToMessage = null) }
    }
    /**
     * Stores the confirmation for the current peer identity key, then re-reads the effective
     * status rather than assuming it became confirmed.
     */
    fun confirmSas() {
        verificationStore.confirm(roomId, currentUserId, peerIdentityKey)
        _uiState.update { it.copy(sasStatus = effectiveVerificationStatus()) }
    }

    fun dismissPeerHiddenProfilePrompt() {
        _uiState.update { it.copy(showPeerHiddenProfilePrompt = false) }
    }

    /**
     * Whitespace is trimmed, and an empty result becomes null, which clears the alias.
     */
    fun updateAlias(alias: String?) {
        roomStore.updateRoom(roomId) { it.copy(alias = alias?.trim()?.takeIf(String::isNotBlank)) }
    }

    /**
     * Username and avatar go out only when consent is true. The payload is stored through the
     * transport first, then announced to the peer with a relay stub.
     */
    fun sendProfileConsent(consent: Boolean, username: String?, avatarUrl: String?) {
        val room = room ?: return
        val preparedRoom = ensureSenderTag(room)
        val senderTag = preparedRoom.mySenderTag ?: return
        // Room flags change only after both sends succeeded; any exception instead becomes an
        // error message in the state.
        viewModelScope.launch {
            runCatching {
                val result = transport.sendSystemPayload(
                    room = preparedRoom,
                    senderTag = senderTag,
                    payload = AnonPayloadDto(
                        type = "profile_consent",
                        consent = consent,
                        username = if (consent) username else null,
                        avatarURL = if (consent) avatarUrl else null,
                    ),
                )
                sendBufferedRelayStub(preparedRoom, result)
            }.onSuccess {
                // Withdrawing consent also drops the peer's consent and the profile fields shown
                // for the peer locally; granting keeps them as they are.
                roomStore.updateRoom(roomId) {
                    it.copy(
                        myConsent = consent,
                        peerConsent = if (consent) it.peerConsent else false,
                        profileUsername = if (consent) it.profileUsername else null,
                        profileAvatarUrl = if (consent) it.profileAvatarUrl else null,
                    )
                }
                // Runs after the local flags are written, so mutual consent is computed from the
                // new values.
                roomStore.applyMutualConsent(roomId)
            }.onFailure { error ->
                _uiState.update { state -> state.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * Same send, then stub, then local update sequence as sendProfileConsent. Only this device's
     * flag changes here; the peer's flag arrives through applyContentProtectionSystem.
     */
    fun setContentProtectionEnabled(enabled: Boolean) {
        val room = room ?: return
        val preparedRoom = ensureSenderTag(room)
        val senderTag = preparedRoom.mySenderTag ?: return
        viewModelScope.launch {
            runCatching {
                val result = transport.sendSystemPayload(
                    room = preparedRoom,
                    senderTag = senderTag,
                    payload = AnonPayloadDto(
                        type = "content_protection",
                        contentProtectionEnabled = enabled,
                    ),
                )
                sendBufferedRelayStub(preparedRoom, result)
            }.onSuccess {
                roomStore.updateRoom(roomId) { current ->
                    current.copy(contentProtectionEnabled = enabled)
                }
            }.onFailure { error ->
                _uiState.update { state -> state.copy(errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * Calls that don't change visibility return early, so repeated calls neither restart nor
     * double-stop the jobs.
     */
    fun setChatVisible(visible: Boolean) {
        if (chatVisible == visible) return
        chatVisible = visible
        if (!visible) {
            stopRealtimeAndPolling()
            return
        }
        // Fetches first, then starts polling and the realtime collectors, then clears the unread
        // badge for the room.
        refresh()
        startPollingIfNeeded()
        startRealtime()
        room?.let { activeRoom ->
            roomStore.updateRoom(activeRoom.id) { it.copy(unreadCount = 0) }
        }
    }

    /**
     * Fetches only what is newer than the highest cached server id. Only ids in 1..999_999_999
     * count as server ids, so negative local ids are left out.
     */
    fun refresh() {
        val room = room ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                val cachedMessages = readStoredMessages()
                // Example: cached ids -1340435346, 12 and 40 give baseline 40 and a fetch of 20
                // after it. An empty cache gives null and a fetch of the latest 50.
                val baselineId = cachedMessages.mapNotNull { it.id.takeIf { id -> id in 1..999_999_999 } }.maxOrNull()
                val incoming = transport.fetchMessages(
                    room = ensureSenderTag(room),
                    limit = if (baselineId == null) 50 else 20,
                    cachedMessagesById = cachedMessages.associateBy { it.id },
                    afterId = baselineId,
                )
                // The cached list passed in is only used for lookups and read receipts; the call
                // returns the incoming messages without their system messages.
                val domainIncoming = applySystemMessages(cachedMessages, incoming)
                // The store is read again because applying read receipts may have rewritten it
                // since cachedMessages was taken.
                val merged = mergeMessages(readStoredMessages(), domainIncoming)
                messageStore.replace(roomId, merged, messageScope)
                val visibleMessages = merged.filter(WhisperBufferedMessage::isUserVisible)
                // hasMoreBefore is decided only on a first load: a full page of 50 suggests older
                // history exists. Incremental refreshes keep the previous value.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        messages = visibleMessages,
                        errorMessage = null,
                        hasMoreBefore = if (baselineId == null) incoming.size >= 50 else it.hasMoreBefore,
                    )
                }
                // Receipts are sent only while the chat is visible; the preview follows the last
                // visible message.
                markIncomingReadIfNeeded(visibleMessages)
                updateRoomPreview(visibleMessages.lastOrNull())
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * Pages backwards from the smallest server id in the visible list. Without any positive id
     * there is no cursor, so nothing is fetched.
     */
    fun loadOlder() {
        val room = room ?: return
        if (_uiState.value.isLoadingOlder) return
        val beforeId = _uiState.value.messages
            .mapNotNull { it.id.takeIf { id -> id in 1..999_999_999 } }
            .minOrNull() ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingOlder = true, errorMessage = null) }
            runCatching {
                val cachedMessages = readStoredMessages()
                val incoming = transport.fetchMessages(
                    room = ensureSenderTag(room),
                    limit = 50,
                    cachedMessagesById = cachedMessages.associateBy { it.id },
                    beforeId = beforeId,
                )
                val domainIncoming = applySystemMessages(cachedMessages, incoming)
                // Older messages are merged into the visible list, and that merged list replaces
                // the stored list.
                val merged = mergeMessages(_uiState.value.messages, domainIncoming)
                messageStore.replace(roomId, merged, messageScope)
                _uiState.update {
                    it.copy(
                        isLoadingOlder = false,
                        messages = merged.filter(WhisperBufferedMessage::isUserVisible),
                        hasMoreBefore = incoming.size >= 50,
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isLoadingOlder = false, errorMessage = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * Nothing happens for an empty trimmed draft. An online-only room with the peer offline shows
     * an error instead of sending.
     */
    fun sendMessage() {
        if (sendInFlight || _uiState.value.isSending) return
        val room = room ?: return
        val preparedRoom = ensureSenderTag(room)
        val senderTag = preparedRoom.mySenderTag ?: return
        val content = _uiState.value.draft.trim()
        val replyToMessage = _uiState.value.replyToMessage
        if (content.isEmpty()) return
        if (preparedRoom.deliveryMode == AnonRoomDeliveryMode.ONLINE_ONLY && !_uiState.value.peerOnline) {
            _uiState.update { it.copy(errorMessage = WhisperRoomsL10n.deliveryUnavailable()) }
            return
        }
        viewModelScope.launch {
            sendInFlight = true
            // A negative id that can't collide with server ids. Example: millis 1_700_000_000_123
            // % 2_147_483_647 = 1_340_435_346, so tempId is -1_340_435_346.
            val tempId = -(System.currentTimeMillis() % Int.MAX_VALUE).toInt()
            val createdAt = OffsetDateTime.now().toString()
            // Links the optimistic entry to the server result, which gets this clientId copied
            // onto it.
            val clientMessageId = "local-${System.currentTimeMillis()}"
            // Looked up in the visible list by id or client id; only used to tell whether the
            // reply targets a message from this device's own sender tag.
            val replyTarget = replyToMessage?.let { replied ->
                _uiState.value.messages.firstOrNull { message ->
                    message.id == replied.id ||
                        (!replied.clientMessageId.isNullOrBlank() && message.clientId == replied.clientMessageId)
                }
            }
            val replySameAuthor = replyTarget?.senderTag == senderTag
            val replyToMessageId = replyToMessage?.id?.takeIf { it > 0 }
            // Preview falls back from trimmed text to the first attachment's file name, then to a
            // fixed label when only attachments exist.
            val replyPreview = replyToMessage?.content?.trim()?.takeIf { it.isNotEmpty() }
                ?: replyToMessage?.attachments?.firstOrNull()?.fileName
                ?: replyToMessage?.attachments?.takeIf { it.isNotEmpty() }?.let { "Attachment" }
            val replySenderName = replyToMessage?.sender?.profile?.name
            val replySenderUsername = replyToMessage?.sender?.profile?.username
            val optimistic = WhisperBufferedMessage(
                id = tempId,
                roomId = preparedRoom.id,
                senderTag = senderTag,
                kind = "TEXT",
                content = content,
                replyToId = replyToMessageId,
                replyToContent = replyPreview,
                replyToSenderName = replySenderName,
                replyToSenderUsername = replySenderUsername,
                replyToIsCurrentSender = replySameAuthor,
                clientId = clientMessageId,
                createdAt = createdAt,
            )
            // The optimistic list is re-sorted with the comparator wrappers built on this
            // instance.
            val optimisticMessages = (_uiState.value.messages + optimistic)
                .sortedWith(SendMessageThenById(SendMessageCreatedAtComparator<WhisperBufferedMessage>(this@AnonConversationViewModel)))
            // Stored before the network call, so readStoredMessages keeps it as a local optimistic
            // message until the 30 s TTL runs out.
            messageStore.upsert(roomId, listOf(optimistic), messageScope)
            _uiState.update {
                it.copy(
                    isSending = true,
                    errorMessage = null,
                    draft = "",
                    replyToMessage = null,
                    messages = optimisticMessages,
                )
            }
            updateRoomPreview(optimistic)
            runCatching {
                // The text goes through the buffered transport, then a relay stub tells a live
                // peer about it. An exception in either step lands in onFailure.
                transport.sendText(
                    room = preparedRoom,
                    senderTag = senderTag,
                    text = content,
                    replyToMessage = replyToMessage,
                    replyToIsCurrentSender = replySameAuthor,
                ).also { result ->
                    sendBufferedRelayStub(preparedRoom, result)
                }
            }.mapCatching { result ->
                val currentMessages = _uiState.value.messages
                    .map { message ->
                        if (message.clientId == clientMessageId || message.id == optimistic.id) {
                            // Keeps the highest known read count. Example: a receipt for id 77
                            // arrived before this send finished, so 77 sat in
                            // pendingReadReceiptIds and the result gets readCount 1. A maximum of
                            // 0 becomes null.
                            val mergedReadCount = maxOf(
                                result.message.readCount ?: 0,
                                message.readCount ?: 0,
                                if (pendingReadReceiptIds.remove(result.message.id)) 1 else 0,
                            ).takeIf { it > 0 }
                            result.message.copy(
                                clientId = clientMessageId,
                                readCount = mergedReadCount,
                            )
                        } else {
                            message
                        }
                    }
                // The optimistic entry is replaced in place, so the list order from the optimistic
                // sort is kept.
                messageStore.replace(roomId, currentMessages, messageScope)
                _uiState.update {
                    it.copy(
                        isSending = false,
                        messages = currentMessages,
                    )
                }
                // The preview switches from the optimistic entry to the server message.
                updateRoomPreview(result.message)
            }.onFailure { error ->
                val fallbackMessages = readStoredMessages()
                    .filterNot { it.id == optimistic.id || it.clientId == clientMessageId }
                // Failure removes the optimistic entry from store and state and puts the draft and
                // reply target back, so the user can retry. This includes failures thrown while
                // applying the result.
                messageStore.replace(roomId, fallbackMessages, messageScope)
                _uiState.update {
                    it.copy(
                        isSending = false,
                        draft = content,
                        replyToMessage = replyToMessage,
                        errorMessage = ApiErrorParser.toMessage(error),
                        messages = it.messages.filterNot { message -> message.id == optimistic.id },
                    )
                }
            }
            // Runs after either branch, because runCatching and mapCatching keep exceptions from
            // escaping the coroutine.
            sendInFlight = false
        }
    }

    /**
     * Removes the message from the visible list and the stored list.
     */
    fun deleteMessage(message: ChatMessageDto) {
        removeMessageLocally(message)
    }

    /**
     * Same local removal as deleteMessage.
     */
    fun hideMessageForMe(message: ChatMessageDto) {
        removeMessageLocally(message)
    }

    /**
     * Runs from init, without network access, so the screen shows stored messages immediately.
     */
    private fun loadCached() {
        val cachedMessages = readStoredMessages()
        if (cachedMessages.isEmpty()) {
            return
        }
        val visibleMessages = cachedMessages.filter(WhisperBufferedMessage::isUserVisible)
        _uiState.update { it.copy(messages = visibleMessages) }
        updateRoomPreview(visibleMessages.lastOrNull())
    }

    /**
     * Buffered rooms only. Wakes every 6 s; while the socket is connected and the peer counts as
     * online, or live traffic arrived recently, it only recomputes presence and skips the fetch.
     */
    private fun startPollingIfNeeded() {
        if (!chatVisible) return
        val room = room ?: return
        if (room.deliveryMode != AnonRoomDeliveryMode.BUFFERED) return
        if (pollingJob?.isActive == true) return
        pollingJob = viewModelScope.launch {
            while (true) {
                delay(6_000L)
                // With the room gone the loop keeps waiting instead of ending.
                val activeRoom = this@AnonConversationViewModel.room ?: continue
                if (anonSocket.isConnected.value) {
                    val now = System.currentTimeMillis()
                    if (_uiState.value.peerOnline) {
                        updatePeerOnlineState(now)
                        continue
                    }
                    // Example: last live activity at 100_000 ms and now 107_000 ms gives 7_000 ≤
                    // 8_000, so this round's fetch is skipped.
                    val recentlyUpdatedFromWs =
                        now - lastLiveTransportActivityAtMs <= LIVE_TRANSPORT_SKIP_POLL_WINDOW_MS
                    if (recentlyUpdatedFromWs) {
                        updatePeerOnlineState(now)
                        continue
                    }
                }
                // Taken from the visible state. With no server ids it is null, and the fetch
                // returns the latest 50.
                val afterId = _uiState.value.messages
                    .mapNotNull { it.id.takeIf { id -> id in 1..999_999_999 } }
                    .maxOrNull()
                runCatching {
                    transport.fetchMessages(
                        room = ensureSenderTag(activeRoom),
                        limit = 50,
                        cachedMessagesById = readStoredMessages().associateBy { it.id },
                        afterId = afterId,
                    )
                }.onSuccess { incoming ->
                    if (incoming.isEmpty()) return@onSuccess
                    val domainIncoming = applySystemMessages(readStoredMessages(), incoming)
                    val merged = mergeMessages(_uiState.value.messages, domainIncoming)
                    messageStore.replace(roomId, merged, messageScope)
                    val visibleMessages = merged.filter(WhisperBufferedMessage::isUserVisible)
                    _uiState.update { state -> state.copy(messages = visibleMessages) }
                    markIncomingReadIfNeeded(visibleMessages)
                    updateRoomPreview(visibleMessages.lastOrNull())
                }
            }
        }
    }

    /**
     * The socket is connected and joined once; each call cancels and replaces all three
     * collectors, so they never run twice.
     */
    private fun startRealtime() {
        if (!chatVisible) return
        val room = room ?: return
        val activeRoom = ensureSenderTag(room)
        anonSocket.connect()
        if (!joinedByConversation) {
            anonSocket.join(activeRoom.id, activeRoom.authToken)
            joinedByConversation = true
        }

        socketStateJob?.cancel()
        socketStateJob = viewModelScope.launch {
            // Each reconnect sends a hello, arms hello retries and makes sure the heartbeat runs.
            // A disconnect marks the peer offline right away.
            anonSocket.isConnected.collect { connected ->
                if (connected) {
                    sendHelloIfNeeded(activeRoom)
                    schedulePassiveHelloRetryIfNeeded(activeRoom)
                    startPresenceHeartbeat(activeRoom)
                } else {
                    _uiState.update {
                        it.copy(
                            peerOnline = false,
                        )
                    }
                }
            }
        }

        messageJob?.cancel()
        messageJob = viewModelScope.launch {
            // Message contents are ignored here; only the time of arrival is recorded, for the
            // polling skip.
            anonSocket.messages.collect { message ->
                if (message.roomId == activeRoom.id) {
                    lastLiveTransportActivityAtMs = System.currentTimeMillis()
                }
            }
        }

        relayJob?.cancel()
        relayJob = viewModelScope.launch {
            // The collector gets the room as it was when realtime started, plus this instance for
            // callbacks.
            anonSocket.relayEvents.collect(StartRealtimeRelayCollector(activeRoom, this@AnonConversationViewModel))
        }
    }

    /**
     * The first ping goes out one interval after starting, then every 3 s; while a heartbeat runs,
     * further calls do nothing.
     */
    internal fun startPresenceHeartbeat(activeRoom: WhisperRoomSummary) {
        if (presenceJob?.isActive == true) return
        presenceJob = viewModelScope.launch {
            delay(PRESENCE_PING_INTERVAL_MS)
            while (true) {
                sendPresencePing(activeRoom)
                updatePeerOnlineState(now = System.currentTimeMillis())
                delay(PRESENCE_PING_INTERVAL_MS)
            }
        }
    }

    /**
     * Envelopes whose sender is this device's own tag are dropped, so relayed echoes are never
     * processed.
     */
    internal fun handleRelayEnvelope(room: WhisperRoomSummary, envelope: AnonRelayEnvelope) {
        if (room.mySenderTag != null && envelope.sender == room.mySenderTag) return
        when {
            envelope.channel == RELAY_SIGNAL_CHANNEL && envelope.type == "data" -> {
                handleSignalEnvelope(room, envelope)
            }
            envelope.channel == RELAY_CHANNEL -> {
                when (envelope.type) {
                    "message" -> {
                        val payload = envelope.payload ?: return
                        // A payload that fails to decode with the room secret is ignored.
                        val decoded = AnonRelayCrypto.decode(room.secret, payload, AnonChatMessageDto::class.java) ?: return
                        // The decoded sender tag is checked as well, since it may differ from the
                        // envelope sender.
                        if (room.mySenderTag != null && decoded.senderTag == room.mySenderTag) return
                        viewModelScope.launch {
                            // A failed or empty resolve falls back to a delayed full refresh
                            // instead of dropping the message.
                            val incomingMessage = runCatching {
                                transport.resolveIncomingMessage(room, decoded)
                            }.getOrNull()
                            if (incomingMessage == null) {
                                scheduleDeferredRefresh()
                                return@launch
                            }
                            val domainIncoming = applySystemMessages(readStoredMessages(), listOf(incomingMessage))
                            val merged = mergeMessages(_uiState.value.messages, domainIncoming)
                            messageStore.replace(roomId, merged, messageScope)
                            val visibleMessages = merged.filter(WhisperBufferedMessage::isUserVisible)
                            _uiState.update { state -> state.copy(messages = visibleMessages) }
                            markIncomingReadIfNeeded(visibleMessages)
                            updateRoomPreview(incomingMessage)
                        }
                    }
                    "presence" -> {
                        val payload = envelope.payload ?: return
                        // Decoding only proves the ping was made with the room secret; its fields
                        // are not read.
                        AnonRelayCrypto.decode(room.secret, payload, AnonPresencePing::class.java) ?: return
                        val now = System.currentTimeMillis()
                        peerLastSeenAtMs = now
                        updatePeerOnlineState(now)
                        // The reply window (3.5 s) is longer than the ping interval (3 s), so two
                        // peers don't keep answering each other. Example: own ping at 10_000 and
                        // peer ping at 12_000 gives 2_000 < 3_500, so no reply.
                        if (now - lastPresenceSentAtMs >= PRESENCE_REPLY_COOLDOWN_MS) {
                            sendPresencePing(room)
                        }
                        // A blank code means no verified hello yet, so presence is used as a
                        // chance to force one.
                        if (_uiState.value.sasCode.isBlank()) {
                            sendHelloIfNeeded(room, force = true)
                        }
                    }
                }
            }
        }
    }

    private fun handleSignalEnvelope(room: WhisperRoomSummary, envelope: AnonRelayEnvelope) {
        val payload = envelope.payload ?: return
        // Envelopes that carry a counter are ignored on this path.
        if (envelope.counter != null) return
        // Signal payloads are encrypted with a key derived from the room secret; anything that
        // fails to decrypt is ignored.
        val key = WhisperSignalCrypto.deriveSignalKey(room.secret)
        val signalPayload = WhisperSignalCrypto.decryptPayload(payload, key) ?: return
        handleSignalPayload(room, signalPayload)
    }

    /**
     * A hello missing its key, identity or signature, with bad Base64, or failing verification
     * returns with no state change.
     */
    private fun handleSignalPayload(room: WhisperRoomSummary, payload: WhisperSignalPayload) {
        when (payload.kind) {
            "hello" -> {
                val encodedPeerRatchet = payload.publicKey ?: return
                val rawPeerRatchet = runCatching { Base64.getDecoder().decode(encodedPeerRatchet) }.getOrNull() ?: return
                val peerIdentity = WhisperSignalCrypto.verifyHello(
                    peerRatchetPublicKey = rawPeerRatchet,
                    roomId = room.id,
                    identityKey = payload.identityKey ?: return,
                    signature = payload.identitySig ?: return,
                ) ?: return
                peerIdentityKey = peerIdentity
                // Both ratchet public keys feed the session id, so each side derives it from the
                // same pair of keys.
                val localRatchetPublic = localRatchetKey.generatePublicKey().encoded
                sessionId = WhisperSignalCrypto.deriveSessionId(localRatchetPublic, rawPeerRatchet)
                // The code shown to the user comes from the local and peer identity public keys
                // plus the room id.
                val localIdentity = WhisperSignalCrypto.loadOrCreateIdentityPrivateKey(appContext, currentUserId)
                    .generatePublicKey()
                    .encoded
                val sasCode = WhisperSignalCrypto.computeSasDisplay(localIdentity, peerIdentity, room.id)
                // Records the peer identity and returns the stored verification status, which then
                // replaces the shown status.
                val storedStatus = verificationStore.observePeerIdentity(room, currentUserId, peerIdentity)
                _uiState.update {
                    it.copy(
                        peerOnline = true,
                        sasCode = sasCode,
                        sasStatus = storedStatus,
                    )
                }
                // A verified hello ends the passive retry loop.
                helloRetryJob?.cancel()
                helloRetryJob = null
                // A peer that joined after our last hello never saw it, so every hello is answered
                // with a forced one; the once-per-SIGNAL_HELLO_RETRY_MS limit ends the exchange.
                sendHelloIfNeeded(room, force = true)
                sendReadyIfNeeded(room)
            }
            "ready" -> {
                // Ready only marks the peer online; it carries no key material that is used here.
                _uiState.update { it.copy(peerOnline = true) }
            }
        }
    }

    /**
     * Unforced calls send one hello per instance. Forced calls may send more, but at most one per
     * 1.2 s. Example: last hello at 4_500 and a forced call at 5_000 gives 500 < 1_200, so it is
     * skipped.
     */
    internal fun sendHelloIfNeeded(room: WhisperRoomSummary, force: Boolean = false) {
        val senderTag = room.mySenderTag ?: return
        val now = System.currentTimeMillis()
        if (!force && didSendHello) return
        if (force && now - lastHelloSentAtMs < SIGNAL_HELLO_RETRY_MS) return
        // The same ratchet key is advertised on every hello of this instance.
        val ratchetPublicKey = localRatchetKey.generatePublicKey().encoded
        // Returns the identity key and the signature as a pair; without a signature nothing is
        // sent and the flags stay unset.
        val signature = WhisperSignalCrypto.signHello(
            context = appContext,
            userId = currentUserId,
            ratchetPublicKey = ratchetPublicKey,
            roomId = room.id,
        ) ?: return
        // Only suite 2 is offered, matching suiteId.
        val selectedSuites = listOf(2)
        val payload = WhisperSignalPayload(
            kind = "hello",
            publicKey = Base64.getEncoder().encodeToString(ratchetPublicKey),
            identityKey = signature.first,
            identitySig = signature.second,
            senderTag = senderTag,
            sessionId = sessionId,
            nonce = WhisperSignalCrypto.newMessageId(),
            v2Bundle = signalV2Session?.bundlePayloadForHello(),
            suiteId = 2,
            suites = selectedSuites,
        )
        val key = WhisperSignalCrypto.deriveSignalKey(room.secret)
        val encrypted = WhisperSignalCrypto.encryptPayload(payload, key) ?: return
        anonSocket.sendRelay(
            room.id,
            room.authToken,
            AnonRelayEnvelope(
                roomId = room.id,
                channel = RELAY_SIGNAL_CHANNEL,
                type = "data",
                sender = senderTag,
                payload = encrypted,
            ),
        )
        // Recorded only after sendRelay was reached, so failed encrypt or sign attempts don't
        // count against the rate limit.
        didSendHello = true
        lastHelloSentAtMs = now
    }

    /**
     * No retries once a code exists. The loop waits 1_600 ms, just over the 1_200 ms limit, so its
     * forced hellos are not throttled.
     */
    internal fun schedulePassiveHelloRetryIfNeeded(room: WhisperRoomSummary) {
        helloRetryJob?.cancel()
        if (_uiState.value.sasCode.isNotBlank()) return
        helloRetryJob = viewModelScope.launch {
            delay(SIGNAL_HELLO_RETRY_MS + 400L)
            while (_uiState.value.sasCode.isBlank()) {
                sendHelloIfNeeded(room, force = true)
                delay(SIGNAL_HELLO_RETRY_MS + 400L)
            }
        }
    }

    /**
     * Encrypted the same way as hello. The flag is set only after a successful send, so a failed
     * encrypt allows a retry on the next hello.
     */
    private fun sendReadyIfNeeded(room: WhisperRoomSummary) {
        if (didSendReady) return
        val senderTag = room.mySenderTag ?: return
        val key = WhisperSignalCrypto.deriveSignalKey(room.secret)
        val encrypted = WhisperSignalCrypto.encryptPayload(
            payload = WhisperSignalPayload(
                kind = "ready",
                senderTag = senderTag,
                sessionId = sessionId,
                nonce = WhisperSignalCrypto.newMessageId(),
            ),
            key = key,
        ) ?: return
        anonSocket.sendRelay(
            room.id,
            room.authToken,
            AnonRelayEnvelope(
                roomId = room.id,
                channel = RELAY_SIGNAL_CHANNEL,
                type = "data",
                sender = senderTag,
                payload = encrypted,
            ),
        )
        didSendReady = true
    }

    internal fun sendPresencePing(room: WhisperRoomSummary) {
        val senderTag = room.mySenderTag ?: return
        // The timestamp is set before encoding, so the reply window in handleRelayEnvelope counts
        // even a ping whose encoding returned null.
        lastPresenceSentAtMs = System.currentTimeMillis()
        val payload = AnonRelayCrypto.encode(
            room.secret,
            AnonPresencePing(t = lastPresenceSentAtMs),
        ) ?: return
        anonSocket.sendRelay(
            room.id,
            room.authToken,
            AnonRelayEnvelope(
                roomId = room.id,
                channel = RELAY_CHANNEL,
                type = "presence",
                sender = senderTag,
                payload = payload,
            ),
        )
    }

    /**
     * Online means a ping within 10 s either way, since abs tolerates lastSeen being later than
     * now. Example: lastSeen 50_000 and now 61_000 gives 11_000 > 10_000, so offline. Null
     * lastSeen means offline.
     */
    private fun updatePeerOnlineState(now: Long) {
        val lastSeen = peerLastSeenAtMs
        val online = lastSeen != null && abs(now - lastSeen) <= PRESENCE_ONLINE_TIMEOUT_MS
        _uiState.update { it.copy(peerOnline = online) }
    }

    /**
     * Announces a message already stored through the buffered transport. The stub carries the
     * server id, kind, client id, storage key and creation time, encoded with the room secret, and
     * is sent as a "message" envelope.
     */
    internal fun sendBufferedRelayStub(
        room: WhisperRoomSummary,
        buffered: WhisperBufferedTransport.BufferedSendResult,
    ) {
        val senderTag = room.mySenderTag ?: return
        val encoded = AnonRelayCrypto.encode(
            roomSecret = room.secret,
            value = AnonChatMessageDto(
                buffered.message.id,
                room.id,
                senderTag,
                buffered.message.kind,
                null,
                AnonPayloadDto(
                    clientId = buffered.clientId,
                ),
                buffered.storageKey,
                buffered.message.createdAt,
            ),
        ) ?: return
        anonSocket.sendRelay(
            roomId = room.id,
            secret = room.authToken,
            envelope = AnonRelayEnvelope(
                roomId = room.id,
                channel = RELAY_CHANNEL,
                type = "message",
                sender = senderTag,
                payload = encoded,
            ),
        )
    }

    /**
     * Returns the incoming list minus its system messages. Each system message from the peer is
     * applied once, by payload type. Unknown types are dropped without effect.
     */
    internal fun applySystemMessages(
        existingMessages: List<WhisperBufferedMessage>,
        incoming: List<WhisperBufferedMessage>,
    ): List<WhisperBufferedMessage> {
        if (incoming.isEmpty()) return incoming
        // Threaded through successive read receipts, so each receipt builds on the previous one's
        // result; the final value is not returned.
        var workingMessages = existingMessages
        val systemMessages = incoming
            .filter { it.kind.equals("SYSTEM", ignoreCase = true) }
            .filterNot { msg ->
                val mySender = room?.mySenderTag
                !mySender.isNullOrBlank() && msg.senderTag == mySender
            }
            // Each system message is applied only once per screen instance.
            .filter { appliedSystemMessageIds.add(it.id) }

        systemMessages.forEach { message ->
            when (message.payloadType) {
                "profile_consent" -> applyProfileConsentSystem(message)
                "content_protection" -> applyContentProtectionSystem(message)
                "read" -> workingMessages = applyReadReceipt(
                    source = workingMessages,
                    ids = message.payloadIds.orEmpty(),
                )
            }
        }

        return incoming.filterNot { it.kind.equals("SYSTEM", ignoreCase = true) }
    }

    /**
     * Sets readCount to at least 1 on own messages named in ids, then writes store and state.
     * Example: ids [10, 11] with only 10 present marks 10 now and keeps 11 pending until that
     * message arrives.
     */
    private fun applyReadReceipt(
        source: List<WhisperBufferedMessage>,
        ids: List<Int>,
    ): List<WhisperBufferedMessage> {
        if (ids.isEmpty()) return source
        val applied = linkedSetOf<Int>()
        val updated = source.map { message ->
            if (message.senderTag != room?.mySenderTag || !ids.contains(message.id)) {
                message
            } else {
                applied += message.id
                message.copy(readCount = maxOf(message.readCount ?: 0, 1))
            }
        }
        pendingReadReceiptIds += ids.filterNot(applied::contains)
        messageStore.replace(roomId, updated, messageScope)
        _uiState.update { state -> state.copy(messages = updated.filter(WhisperBufferedMessage::isUserVisible)) }
        return updated
    }

    /**
     * Skips own messages, local ids (≤ 0), messages already read and ids already acked or in
     * flight. The rest are marked read locally before the receipt is sent.
     */
    internal fun markIncomingReadIfNeeded(messages: List<WhisperBufferedMessage>) {
        if (!chatVisible) return
        val room = room ?: return
        val incomingIds = messages
            .filter { it.senderTag != room.mySenderTag && it.id > 0 && it.readByMe != true }
            .filterNot { ackedMessageIds.contains(it.id) || ackInFlightMessageIds.contains(it.id) }
            .map { it.id }
            .distinct()
        // The unread badge is cleared even when there is nothing to acknowledge.
        if (incomingIds.isEmpty()) {
            roomStore.updateRoom(room.id) { it.copy(unreadCount = 0) }
            return
        }
        val updated = readStoredMessages().map { message ->
            if (message.senderTag == room.mySenderTag || !incomingIds.contains(message.id)) {
                message
            } else {
                message.copy(readByMe = true)
            }
        }
        messageStore.replace(roomId, updated, messageScope)
        _uiState.update { it.copy(messages = updated.filter(WhisperBufferedMessage::isUserVisible)) }
        roomStore.updateRoom(room.id) { it.copy(unreadCount = 0) }
        // Marked in flight before launching, so passes that run while the send is pending skip
        // these ids.
        ackInFlightMessageIds += incomingIds
        viewModelScope.launch {
            // sendIncomingReadReceipt keeps its failures to itself and records the ids as acked only
            // once the receipt went out. Where it did not, they are unmarked, so a later pass sends
            // the receipt again.
            sendIncomingReadReceipt(room, incomingIds, this@AnonConversationViewModel)
            // The ids not marked acked are turned back to unread in the store and the state.
            if (room.mySenderTag != null && !ackedMessageIds.containsAll(incomingIds)) {
                val reverted = readStoredMessages().map { message ->
                    if (message.senderTag == room.mySenderTag || !incomingIds.contains(message.id)) {
                        message
                    } else {
                        message.copy(readByMe = false)
                    }
                }
                messageStore.replace(roomId, reverted, messageScope)
                _uiState.update { state -> state.copy(messages = reverted.filter(WhisperBufferedMessage::isUserVisible)) }
            }
            // Cleared on both outcomes, so the ids become eligible again.
            ackInFlightMessageIds -= incomingIds.toSet()
        }
    }

    /**
     * A peer withdrawing consent also resets this device's consent locally and raises the
     * hidden-profile prompt; granting hides it. updatedAt takes the message time only when that
     * time parses.
     */
    private fun applyProfileConsentSystem(message: WhisperBufferedMessage) {
        val peerConsent = message.payloadConsent == true
        roomStore.updateRoom(roomId) { current ->
            current.copy(
                peerConsent = peerConsent,
                profileUsername = if (peerConsent) message.payloadUsername else null,
                profileAvatarUrl = if (peerConsent) message.payloadAvatarUrl else null,
                myConsent = if (peerConsent) current.myConsent else false,
                updatedAt = parseEpoch(message.createdAt).takeIf { it > 0L } ?: current.updatedAt,
            )
        }
        roomStore.applyMutualConsent(roomId)
        _uiState.update { state -> state.copy(showPeerHiddenProfilePrompt = !peerConsent) }
    }

    /**
     * Only the peer's flag is set here; this device's own setting is left alone.
     */
    private fun applyContentProtectionSystem(message: WhisperBufferedMessage) {
        val enabled = message.payloadContentProtectionEnabled == true
        roomStore.updateRoom(roomId) { current ->
            current.copy(peerContentProtectionEnabled = enabled)
        }
    }

    /**
     * Incoming messages are matched to existing ones by client id first, then by id. A match is
     * replaced in place, keeping non-blank content and the client id, sticky read-by-me and the
     * highest read count; unmatched messages are appended. The result is deduplicated and sorted
     * by creation time.
     */
    internal fun mergeMessages(
        existing: List<WhisperBufferedMessage>,
        incoming: List<WhisperBufferedMessage>,
    ): List<WhisperBufferedMessage> {
        if (existing.isEmpty()) {
            // With nothing existing, incoming is only sorted; pending read receipts are not
            // applied on this path.
            return incoming.sortedWith(MergeMessagesThenById(compareBy<WhisperBufferedMessage> { parseEpoch(it.createdAt) }))
        }
        if (incoming.isEmpty()) return existing
        val combined = existing.toMutableList()
        val existingByClientId = HashMap<String, Int>()
        val existingById = HashMap<Int, Int>()
        combined.forEachIndexed { index, message ->
            message.clientId?.takeIf { it.isNotBlank() }?.let { existingByClientId[it] = index }
            // Later duplicates overwrite earlier ones in both indexes, so the last index wins.
            existingById[message.id] = index
        }

        incoming.forEach { message ->
            val idx = message.clientId?.let(existingByClientId::get) ?: existingById[message.id]
            if (idx != null) {
                val previous = combined[idx]
                val readCount = maxOf(
                    message.readCount ?: 0,
                    previous.readCount ?: 0,
                    if (message.senderTag == room?.mySenderTag && pendingReadReceiptIds.remove(message.id)) 1 else 0,
                )
                // Blank server content keeps the previous text.
                combined[idx] = message.copy(
                    content = message.content?.takeIf { it.isNotBlank() } ?: previous.content,
                    clientId = message.clientId ?: previous.clientId,
                    readByMe = if (message.readByMe == true || previous.readByMe == true) {
                        true
                    } else {
                        message.readByMe ?: previous.readByMe
                    },
                    readCount = readCount.takeIf { it > 0 },
                )
            } else {
                // Only own messages consume a pending receipt; a peer message with the same id
                // leaves it pending.
                val resolved = if (message.senderTag == room?.mySenderTag && pendingReadReceiptIds.remove(message.id)) {
                    message.copy(readCount = maxOf(message.readCount ?: 0, 1))
                } else {
                    message
                }
                combined += resolved
            }
        }

        val dedupe = HashSet<String>()
        val out = ArrayList<WhisperBufferedMessage>(combined.size)
        combined.forEach { message ->
            val key = message.clientId ?: "server-${message.id}"
            if (dedupe.add(key)) out += message
        }
        return out.sortedWith(CombinedMessagesThenById(compareBy<WhisperBufferedMessage> { parseEpoch(it.createdAt) }))
    }

    /**
     * Matches by id or by non-blank client id. Returns false, with the store untouched, when
     * nothing visible matched.
     */
    private fun removeMessageLocally(message: ChatMessageDto): Boolean {
        val before = _uiState.value.messages
        val after = before.filterNot {
            it.id == message.id ||
                (!message.clientMessageId.isNullOrBlank() && it.clientId == message.clientMessageId)
        }
        if (after.size == before.size) {
            return false
        }
        val storedAfter = readStoredMessages().filterNot {
            it.id == message.id ||
                (!message.clientMessageId.isNullOrBlank() && it.clientId == message.clientMessageId)
        }
        messageStore.replace(roomId, storedAfter, messageScope)
        _uiState.update { it.copy(messages = after, errorMessage = null) }
        // The preview is updated only when the last stored message is user-visible; otherwise it
        // stays as it was.
        updateRoomPreview(storedAfter.lastOrNull()?.takeIf { msg -> msg.isUserVisible() })
        return true
    }

    /**
     * Reading also prunes: own negative-id messages with a client id are dropped once older than
     * 30 s, and the pruned list is written back.
     */
    internal fun readStoredMessages(): List<WhisperBufferedMessage> {
        val stored = messageStore.read(roomId, messageScope)
        val room = room ?: return stored
        val mySenderTag = room.mySenderTag?.takeIf { it.isNotBlank() } ?: return stored
        if (stored.isEmpty()) return stored

        // Own unsent local messages are dropped once they are older than the TTL.
        val now = System.currentTimeMillis()
        val kept = stored.filter { message ->
            val isLocalOptimistic = message.id < 0 &&
                !message.clientId.isNullOrBlank() &&
                message.senderTag == mySenderTag
            if (!isLocalOptimistic) return@filter true
            val createdAt = parseEpoch(message.createdAt)
            // An unparseable time gives 0 and is dropped too. Example: created 40_000 ms ago
            // exceeds 30_000, so it is removed.
            createdAt > 0L && now - createdAt <= STALE_LOCAL_MESSAGE_TTL_MS
        }

        if (kept.size != stored.size) {
            messageStore.replace(roomId, kept, messageScope)
        }
        return kept
    }

    /**
     * Calls during the 1.2 s wait fold into the one pending refresh.
     */
    internal fun scheduleDeferredRefresh() {
        if (deferredRefreshJob?.isActive == true) return
        deferredRefreshJob = viewModelScope.launch {
            delay(1_200L)
            refresh()
        }
    }

    /**
     * A missing or blank tag is replaced with a random one, which is saved to the room store and
     * used to create the session; an existing tag only creates the session if it is missing.
     */
    private fun ensureSenderTag(room: WhisperRoomSummary): WhisperRoomSummary {
        val existing = room.mySenderTag
        if (!existing.isNullOrBlank()) {
            if (signalV2Session == null) {
                signalV2Session = WhisperSignalV2Session(roomId = roomId, mySenderTag = existing)
            }
            return room
        }
        // Callers must use the returned copy, since the room they passed in still has no tag.
        val created = room.copy(mySenderTag = WhisperIds.randomSenderTag())
        roomStore.saveOrUpdate(created)
        signalV2Session = WhisperSignalV2Session(roomId = roomId, mySenderTag = created.mySenderTag ?: "")
        return created
    }

    internal fun updateRoomPreview(message: WhisperBufferedMessage?) {
        val room = room ?: return
        if (message == null) return
        // Without a parseable creation time, the current time is used for the preview time.
        val previewAt = parseEpoch(message.createdAt).takeIf { value -> value > 0L }
            ?: System.currentTimeMillis()
        roomStore.saveOrUpdate(
            room.copy(
                lastMessageContent = message.content,
                updatedAt = previewAt,
            ),
        )
    }

    internal fun parseEpoch(raw: String?): Long {
        // Any parse failure, including null input, gives 0, which callers treat as an unknown
        // time.
        return runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrDefault(0L)
    }

    private fun seedVerificationState() {
        _uiState.update { it.copy(sasStatus = effectiveVerificationStatus()) }
    }

    private fun effectiveVerificationStatus(): WhisperVerificationStatus {
        val room = room ?: return WhisperVerificationStatus.UNKNOWN
        // Without a room the status is UNKNOWN.
        return verificationStore.effectiveStatus(room, currentUserId)
    }

    /**
     * Jobs are stopped (which leaves the room if joined), then the room is left once more before
     * the base cleanup.
     */
    override fun onCleared() {
        stopRealtimeAndPolling()
        room?.let { anonSocket.leave(it.id) }
        super.onCleared()
    }

    private fun stopRealtimeAndPolling() {
        pollingJob?.cancel()
        pollingJob = null
        messageJob?.cancel()
        messageJob = null
        relayJob?.cancel()
        relayJob = null
        socketStateJob?.cancel()
        socketStateJob = null
        presenceJob?.cancel()
        presenceJob = null
        deferredRefreshJob?.cancel()
        deferredRefreshJob = null
        helloRetryJob?.cancel()
        helloRetryJob = null
        // Leave only pairs with a join done by startRealtime; resetting the flag lets the next
        // visible period join again.
        if (joinedByConversation) {
            room?.let { anonSocket.leave(it.id) }
            joinedByConversation = false
        }
    }

    companion object {
        private const val MESSAGE_SCOPE = "anon_classic"
        /**
         * Age limit for own unsent messages, applied in readStoredMessages.
         */
        private const val STALE_LOCAL_MESSAGE_TTL_MS = 30_000L
        private const val RELAY_CHANNEL = "anon-chat"
        private const val RELAY_SIGNAL_CHANNEL = "relay"
        /**
         * Ping every 3 s, reply only after 3.5 s of silence, and count the peer online for 10 s
         * after a ping: more than three intervals.
         */
        private const val PRESENCE_PING_INTERVAL_MS = 3_000L
        private const val PRESENCE_REPLY_COOLDOWN_MS = 3_500L
        private const val PRESENCE_ONLINE_TIMEOUT_MS = 10_000L
        /**
         * Forced hellos are limited to one per 1.2 s; the passive retry waits 400 ms longer.
         */
        private const val SIGNAL_HELLO_RETRY_MS = 1_200L
        /**
         * Longer than the 6 s poll delay, so one recent live message can skip a poll round.
         */
        private const val LIVE_TRANSPORT_SKIP_POLL_WINDOW_MS = 8_000L

        /**
         * Pulls every dependency from the container; the cast assumes the requested class is this
         * view model.
         */
        fun factory(container: AppContainer, currentUserId: Int, roomId: String): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return AnonConversationViewModel(
                        appContext = container.appContext,
                        currentUserId = currentUserId,
                        roomId = roomId,
                        roomStore = container.whisperRoomStore,
                        messageStore = container.whisperMessageStore,
                        transport = container.whisperBufferedTransport,
                        anonSocket = container.anonSocket,
                        verificationStore = container.whisperVerificationStore,
                    ) as T
                }
            }
        }
    }

    /**
     * Only the successful decode is checked on receipt; t holds the sender's send time and v is
     * fixed at 1.
     */
    private data class AnonPresencePing(
        val v: Int = 1,
        val t: Long,
    )
}
