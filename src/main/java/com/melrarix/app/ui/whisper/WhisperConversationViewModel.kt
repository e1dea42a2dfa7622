/*
 * Runs one anonymous whisper room's conversation screen. It shows cached messages at once, then
 * pages and polls the server through the buffered transport, and exchanges live encrypted text
 * over the relay socket. Paging, polling and incoming live text merge lists by clientId or server
 * id, sort them by time, write them to the message store under one scope key, and pass only
 * user-visible items to the UI state. Realtime setup sends a signed hello encrypted with a key
 * derived from the room secret. A verified peer hello yields a SAS code, a session id and the
 * peer's Signal v2 bundle, after which text travels as counted Signal v2 payloads.
 */
package com.melrarix.app.ui.whisper

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.network.AnonRelayEnvelope
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.core.whisper.WhisperBufferedMessage
import com.melrarix.app.core.whisper.WhisperBufferedTransport
import com.melrarix.app.core.whisper.WhisperIds
import com.melrarix.app.core.whisper.WhisperMessageStore
import com.melrarix.app.core.whisper.WhisperRoomStore
import com.melrarix.app.core.whisper.WhisperRoomSummary
import com.melrarix.app.core.whisper.WhisperSignalCrypto
import com.melrarix.app.core.whisper.WhisperSignalPayload
import com.melrarix.app.core.whisper.WhisperSignalV2Session
import com.melrarix.app.core.whisper.isUserVisible
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Takes its stores, transport and socket from the caller (see factory) and starts loading, polling
 * and realtime work from init, so network activity begins as soon as an instance is created.
 */
class WhisperConversationViewModel(
    private val appContext: Context,
    private val currentUserId: Int,
    private val roomId: String,
    private val roomStore: WhisperRoomStore,
    private val messageStore: WhisperMessageStore,
    private val transport: WhisperBufferedTransport,
    private val anonSocket: AnonSocketService,
) : ViewModel() {
    /**
     * Every store call here passes this same key, so loadCached reads back what the merges below
     * wrote.
     */
    private val messageScope = MESSAGE_SCOPE

    /**
     * Changed only through update, which applies each change atomically to the latest value while
     * several coroutines write to it.
     */
    private val _uiState = MutableStateFlow(WhisperConversationUiState())
    val uiState: StateFlow<WhisperConversationUiState> = _uiState

    /**
     * These handles let startPolling skip a second loop, let startRealtime and
     * scheduleHelloRetryIfNeeded replace old collectors, and let onCleared stop all of them.
     */
    private var pollingJob: Job? = null
    private var relayJob: Job? = null
    private var socketStateJob: Job? = null
    private var helloRetryJob: Job? = null
    /**
     * didSendHello gates only unforced hellos. Forced ones are limited by lastHelloSentAtMs, which
     * starts at 0, so the first forced hello always passes the interval check.
     */
    private var didSendHello = false
    private var lastHelloSentAtMs: Long = 0L
    /**
     * Set once ready goes out, so ready is sent at most once per instance.
     */
    private var didSendReady = false
    /**
     * Generated once per instance. Its public half is the publicKey in each hello, and its private
     * half enters the X25519 agreement in deriveRootKey.
     */
    private var localRatchetKey = X25519PrivateKeyParameters(SecureRandom())
    private var rootKey: ByteArray? = null
    /**
     * sendCounter numbers outgoing Signal v2 relay envelopes from 0. expectedCounter is the lowest
     * incoming counter validateCounter accepts. Both go back to 0 when a hello changes the session
     * id or a session payload arrives.
     */
    private var sendCounter = 0
    private var expectedCounter = 0
    /**
     * Random until a verified hello replaces it with an id derived from both ratchet public keys,
     * or a session payload sets one. It is carried in every hello, ready and text payload.
     */
    private var sessionId: String = UUID.randomUUID().toString()
    private var peerIdentityKey: ByteArray? = null
    /** Signal v2 для realtime `relay`, v=2. */
    private var signalV2Session: WhisperSignalV2Session? = null

    /**
     * Both stores are pointed at the current user before any room or message read, and cached
     * messages are shown before refresh, polling and realtime start network work.
     */
    init {
        roomStore.setActiveUserId(currentUserId)
        messageStore.setActiveUserId(currentUserId)
        // Сразу Signal v2, если уже есть mySenderTag.
        getRoom()?.mySenderTag?.takeIf { it.isNotBlank() }?.let { tag ->
            signalV2Session = WhisperSignalV2Session(roomId, tag)
        }
        loadCached()
        refresh()
        startPolling()
        startRealtime()
    }

    /**
     * Reads the summary from the store on every call, so callers see sender tags and previews
     * written since the last read. It is null for an unknown room, which makes most actions return
     * early.
     */
    private fun getRoom(): WhisperRoomSummary? = roomStore.room(roomId)

    fun updateDraft(value: String) {
        _uiState.update { it.copy(draft = value) }
    }

    /**
     * Replaces the stored list with the newest page of up to 50 server messages. A full page sets
     * hasMoreOlder: 50 returned means older ones may exist, while 49 means none do. On failure the
     * current messages stay and a parsed error is shown.
     */
    fun refresh() {
        val room = getRoom() ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            runCatching {
                // May generate and save a sender tag before the first fetch.
                val normalizedRoom = ensureSenderTag(room)
                val incoming = transport.fetchMessages(normalizedRoom, limit = 50)
                messageStore.replace(roomId, incoming, messageScope)
                val rendered = incoming.filter { it.isUserVisible() }
                _uiState.update { it.copy(isLoading = false, messages = rendered, error = null, hasMoreOlder = incoming.size >= 50) }
                updateRoomPreview(rendered.lastOrNull())
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, error = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * Uses the smallest id in 1..999,999,999 as the page cursor, so negative local ids are never
     * sent. If no message has such an id, nothing loads, and a call made while isLoadingOlder is
     * set does nothing.
     */
    fun loadOlder() {
        val room = getRoom()
        if (room == null || _uiState.value.isLoadingOlder) return
        val oldestId = _uiState.value.messages
            .map { it.id }
            .filter { it in 1..999_999_999 }
            .minOrNull()
            ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingOlder = true, error = null) }
            runCatching {
                val normalizedRoom = ensureSenderTag(room)
                val older = transport.fetchMessages(normalizedRoom, limit = 50, beforeId = oldestId)
                // The older page comes first, so for a duplicate key distinctBy keeps the newly
                // fetched copy. Messages without a clientId are keyed as server-<id>, and sorting
                // is by parsed time, then by id.
                val merged = (older + _uiState.value.messages)
                    .distinctBy { it.clientId ?: "server-${it.id}" }
                    .sortedWith(compareBy<WhisperBufferedMessage> { parseEpoch(it.createdAt) }.thenBy { it.id })
                messageStore.replace(roomId, merged, messageScope)
                val rendered = merged.filter { it.isUserVisible() }
                _uiState.update { it.copy(isLoadingOlder = false, messages = rendered, hasMoreOlder = older.size >= 50) }
            }.onFailure { error ->
                _uiState.update { it.copy(isLoadingOlder = false, error = ApiErrorParser.toMessage(error)) }
            }
        }
    }

    /**
     * Shows the message at once under a negative local id, sends it over the relay, then swaps in
     * the returned copy. On failure the local entry is removed from state and store, and the text
     * is put back in the draft. A blank draft or a room without a sender tag sends nothing.
     */
    fun sendMessage() {
        val room = ensureSenderTag(getRoom() ?: return)
        val text = _uiState.value.draft.trim()
        if (text.isEmpty()) return
        val senderTag = room.mySenderTag?.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch {
            val clientId = "local-${System.currentTimeMillis()}"
            // The clock modulo Int.MAX_VALUE, negated, lies in -(Int.MAX_VALUE - 1)..0, outside
            // the 1..999,999,999 range used as server cursors, so paging and polling never use it.
            val localId = -(System.currentTimeMillis() % Int.MAX_VALUE).toInt()
            val localMessage = WhisperBufferedMessage(
                id = localId,
                roomId = room.id,
                senderTag = senderTag,
                kind = "TEXT",
                content = text,
                clientId = clientId,
                createdAt = OffsetDateTime.now().toString(),
            )
            // Appended and sorted without deduplication, since the clientId is new.
            val optimistic = (_uiState.value.messages + localMessage)
                .sortedWith(compareBy<WhisperBufferedMessage> { parseEpoch(it.createdAt) }.thenBy { it.id })
            messageStore.upsert(roomId, listOf(localMessage), messageScope)
            _uiState.update { it.copy(isSending = true, messages = optimistic, draft = "", error = null) }
            updateRoomPreview(localMessage)
            runCatching {
                val sent = sendLiveText(room, text, clientId)
                // Matches on clientId or local id, and the returned copy keeps the same clientId,
                // so later merges treat it as the same message.
                val updated = _uiState.value.messages.map { message ->
                    if (message.clientId == clientId || message.id == localMessage.id) {
                        sent.copy(clientId = clientId)
                    } else {
                        message
                    }
                }
                messageStore.replace(roomId, updated, messageScope)
                _uiState.update { it.copy(isSending = false, messages = updated) }
                updateRoomPreview(sent)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isSending = false,
                        error = ApiErrorParser.toMessage(error),
                        draft = text,
                        messages = it.messages.filterNot { message -> message.id == localMessage.id },
                    )
                }
                // Reads the store rather than the UI state, so stored items the state filtered out
                // are kept.
                messageStore.replace(
                    roomId,
                    messageStore.read(roomId, messageScope).filterNot { message -> message.id == localMessage.id },
                    messageScope,
                )
            }
        }
    }

    /**
     * Shows stored messages before any network call. An empty cache leaves the state and the room
     * preview untouched.
     */
    private fun loadCached() {
        val cached = messageStore.read(roomId, messageScope)
        if (cached.isEmpty()) return
        val rendered = cached.filter { it.isUserVisible() }
        _uiState.update { it.copy(messages = rendered) }
        updateRoomPreview(rendered.lastOrNull())
    }

    /**
     * Every 6 s fetches up to 50 messages newer than the largest server id (afterId is null when
     * no id is in range). Failures are ignored, and the loop runs until viewModelScope ends or
     * onCleared cancels it. Shown messages come first in the merge, so for a duplicate key the
     * shown copy wins.
     */
    private fun startPolling() {
        if (pollingJob?.isActive == true) return
        pollingJob = viewModelScope.launch {
            while (true) {
                delay(6000)
                val room = getRoom() ?: continue
                val afterId = _uiState.value.messages.map { it.id }.filter { it in 1..999_999_999 }.maxOrNull()
                runCatching {
                    transport.fetchMessages(ensureSenderTag(room), limit = 50, afterId = afterId)
                }.onSuccess { incoming ->
                    if (incoming.isNotEmpty()) {
                        val merged = (_uiState.value.messages + incoming)
                            .distinctBy { it.clientId ?: "server-${it.id}" }
                            .sortedWith(compareBy<WhisperBufferedMessage> { parseEpoch(it.createdAt) }.thenBy { it.id })
                        messageStore.replace(roomId, merged, messageScope)
                        val rendered = merged.filter { it.isUserVisible() }
                        _uiState.update { it.copy(messages = rendered) }
                        updateRoomPreview(rendered.lastOrNull())
                    }
                }
            }
        }
    }

    /**
     * Joins now and again on each connected emission, since the socket may reconnect. Each connect
     * sends a forced hello and restarts the retry loop, and a disconnect clears isReady until a
     * hello, ready or text arrives. The room snapshot is taken once here, so the collectors do not
     * see later store changes.
     */
    private fun startRealtime() {
        val room = ensureSenderTag(getRoom() ?: return)
        anonSocket.connect()
        anonSocket.join(room.id, room.authToken)
        socketStateJob?.cancel()
        socketStateJob = viewModelScope.launch {
            anonSocket.isConnected.collect { connected ->
                if (connected) {
                    anonSocket.join(room.id, room.authToken)
                    sendHelloIfNeeded(room, force = true)
                    scheduleHelloRetryIfNeeded(room)
                } else {
                    _uiState.update { it.copy(isReady = false) }
                }
            }
        }
        relayJob?.cancel()
        relayJob = viewModelScope.launch {
            anonSocket.relayEvents.collect { envelope ->
                if (envelope.roomId != room.id) return@collect
                handleRelayEnvelope(room, envelope)
            }
        }
    }

    /**
     * Drops our own echoes and blank payloads. Version 2 or higher needs a counter accepted by
     * validateCounter and a Signal v2 session, then JSON-decodes the decrypted bytes. Lower
     * versions must carry no counter and are decrypted with the room-secret key. Any failure
     * returns silently.
     */
    private fun handleRelayEnvelope(room: WhisperRoomSummary, envelope: AnonRelayEnvelope) {
        if (room.mySenderTag?.isNotBlank() == true && envelope.sender == room.mySenderTag) return
        val payload = envelope.payload?.takeIf { it.isNotBlank() } ?: return
        val version = envelope.messageCryptoVersion ?: 0

        if (version >= 2) {
            val counter = envelope.counter ?: return
            if (!validateCounter(counter)) return
            val session = signalV2Session ?: return
            val plaintext = session.decryptPayload(payload, envelope.sender) ?: return
            val signalPayload = runCatching {
                Gson().fromJson(plaintext.decodeToString(), WhisperSignalPayload::class.java)
            }.getOrNull() ?: return
            handleSignalPayload(room, signalPayload)
            return
        }

        if (envelope.counter != null) return
        val key = WhisperSignalCrypto.deriveSignalKey(room.secret)
        val signalPayload = WhisperSignalCrypto.decryptPayload(payload, key) ?: return
        handleSignalPayload(room, signalPayload)
    }

    /**
     * Acts on hello, ready, session and text payloads; any other kind is ignored.
     */
    private fun handleSignalPayload(room: WhisperRoomSummary, payload: WhisperSignalPayload) {
        when (payload.kind) {
            "hello" -> {
                // Each hello field is required. A missing field, bad Base64 or a failed signature
                // check drops the hello before any state changes.
                val peerPublicBytes = payload.publicKey?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: return
                val identity = payload.identityKey ?: return
                val identitySig = payload.identitySig ?: return
                val verifiedIdentity = WhisperSignalCrypto.verifyHello(
                    peerRatchetPublicKey = peerPublicBytes,
                    roomId = room.id,
                    identityKey = identity,
                    signature = identitySig,
                ) ?: return
                peerIdentityKey = verifiedIdentity
                rootKey = deriveRootKey(peerPublicBytes)
                // Counters reset only when the derived id differs from the current one.
                val newSessionId = WhisperSignalCrypto.deriveSessionId(localRatchetKey.generatePublicKey().encoded, peerPublicBytes)
                if (newSessionId != sessionId) {
                    sendCounter = 0
                    expectedCounter = 0
                }
                sessionId = newSessionId
                // The SAS combines our identity public key with the peer's verified identity and
                // the room id.
                val sasKey = WhisperSignalCrypto.loadOrCreateIdentityPrivateKey(appContext, currentUserId).generatePublicKey().encoded
                _uiState.update {
                    it.copy(
                        sasCode = WhisperSignalCrypto.computeSasDisplay(sasKey, verifiedIdentity, room.id),
                        isReady = true,
                    )
                }
                // Registered only when present and non-blank; a missing senderTag is passed as an
                // empty string.
                payload.signalPreKeyBundle?.takeIf { it.isNotBlank() }?.let {
                    signalV2Session?.registerPeerBundle(it, payload.senderTag ?: "")
                }
                // A peer that joined after our last hello never saw it, so every hello is answered
                // with ours; the answer is a forced hello, at most one per SIGNAL_HELLO_RETRY_MS, so
                // two peers don't keep answering each other's hello.
                sendHelloIfNeeded(room, force = true)
                sendReadyIfNeeded(room)
            }
            "ready" -> {
                // Marks the peer ready but leaves the SAS unset until a hello arrives.
                _uiState.update { it.copy(isReady = true) }
            }
            "session" -> {
                // A blank session id keeps the current id but still resets both counters.
                payload.sessionId?.takeIf { it.isNotBlank() }?.let { sessionId = it }
                sendCounter = 0
                expectedCounter = 0
            }
            "text" -> {
                val text = payload.text?.takeIf { it.isNotBlank() } ?: return
                val senderTag = payload.senderTag ?: return
                // The same room, messageId (or the text when messageId is null), sender tag and
                // session id give the same id. The merge keys on messageId or that id, so a repeat
                // keeps only the first copy. Receiving text also sets isReady.
                val message = WhisperBufferedMessage(
                    id = WhisperIds.stableId("${room.id}:${payload.messageId ?: text}:$senderTag:${payload.sessionId ?: ""}"),
                    roomId = room.id,
                    senderTag = senderTag,
                    kind = "TEXT",
                    content = text,
                    clientId = payload.messageId,
                    createdAt = OffsetDateTime.now().toString(),
                )
                val merged = (_uiState.value.messages + message)
                    .distinctBy { it.clientId ?: "server-${it.id}" }
                    .sortedWith(compareBy<WhisperBufferedMessage> { parseEpoch(it.createdAt) }.thenBy { it.id })
                messageStore.replace(roomId, merged, messageScope)
                _uiState.update { it.copy(messages = merged.filter { item -> item.isUserVisible() }, isReady = true) }
                updateRoomPreview(message)
            }
        }
    }

    /**
     * Unforced calls send only the first hello. Forced calls are skipped when the last hello went
     * out under SIGNAL_HELLO_RETRY_MS ago: with the last hello at 10,000 ms, a forced call at
     * 10,800 is skipped and one at 11,200 is sent. The hello is signed with the user's identity
     * key and encrypted with the room-secret key.
     */
    private fun sendHelloIfNeeded(room: WhisperRoomSummary, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && didSendHello) return
        if (force && now - lastHelloSentAtMs < SIGNAL_HELLO_RETRY_MS) return
        val senderTag = room.mySenderTag ?: return
        val ratchetPublic = localRatchetKey.generatePublicKey().encoded
        val identityPair = WhisperSignalCrypto.signHello(appContext, currentUserId, ratchetPublic, room.id) ?: return
        val hello = WhisperSignalPayload(
            kind = "hello",
            publicKey = Base64.getEncoder().encodeToString(ratchetPublic),
            identityKey = identityPair.first,
            identitySig = identityPair.second,
            senderTag = senderTag,
            sessionId = sessionId,
            messageId = WhisperSignalCrypto.newMessageId(),
            signalPreKeyBundle = signalV2Session?.bundlePayloadForHello(),
            messageCryptoVersion = 2,
            protocolVersions = listOf(2),
        )
        val key = WhisperSignalCrypto.deriveSignalKey(room.secret)
        val encrypted = WhisperSignalCrypto.encryptPayload(hello, key) ?: return
        anonSocket.sendRelay(room.id, room.authToken, AnonRelayEnvelope(
            roomId = room.id,
            channel = "relay",
            type = "data",
            sender = senderTag,
            payload = encrypted,
        ))
        // Recorded only after the send call, so a failed signing or encryption leaves both values
        // unchanged and the next call tries again.
        didSendHello = true
        lastHelloSentAtMs = now
    }

    /**
     * Until the peer's hello gives a SAS code, our hello goes out again every SIGNAL_HELLO_RETRY_MS
     * plus 400 ms (past the forced-hello limit), so a hello the peer missed while joining is answered.
     */
    private fun scheduleHelloRetryIfNeeded(room: WhisperRoomSummary) {
        // Cancelling first keeps a single retry loop after each reconnect.
        helloRetryJob?.cancel()
        helloRetryJob = viewModelScope.launch {
            while (true) {
                delay(SIGNAL_HELLO_RETRY_MS + 400L)
                if (_uiState.value.sasCode.isNotBlank()) break
                sendHelloIfNeeded(room, force = true)
            }
        }
    }

    /**
     * Encrypted with the room-secret key like hello. If encryption fails, the flag stays false, so
     * a later hello can send it.
     */
    private fun sendReadyIfNeeded(room: WhisperRoomSummary) {
        if (didSendReady) return
        val senderTag = room.mySenderTag ?: return
        val key = WhisperSignalCrypto.deriveSignalKey(room.secret)
        val encrypted = WhisperSignalCrypto.encryptPayload(
            WhisperSignalPayload(kind = "ready", senderTag = senderTag, sessionId = sessionId, messageId = WhisperSignalCrypto.newMessageId()),
            key,
        ) ?: return
        anonSocket.sendRelay(room.id, room.authToken, AnonRelayEnvelope(room.id, "relay", "data", senderTag, payload = encrypted))
        didSendReady = true
    }

    /**
     * X25519 between our ratchet private key and the peer's 32-byte public key, then HKDF-SHA256
     * with the shared secret as input, the fixed label as salt and empty info, giving 32 bytes.
     * Any exception, such as a key of the wrong length, yields null.
     */
    private fun deriveRootKey(peerPublicKeyBytes: ByteArray): ByteArray? = runCatching {
        val shared = ByteArray(32)
        X25519Agreement().apply {
            init(localRatchetKey)
            calculateAgreement(X25519PublicKeyParameters(peerPublicKeyBytes, 0), shared, 0)
        }
        val out = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest()).apply {
            init(HKDFParameters(shared, "melrarix.whisper.root".encodeToByteArray(), byteArrayOf()))
        }.generateBytes(out, 0, out.size)
        out
    }.getOrNull()

    /**
     * Returns the room with a non-blank sender tag, generating and saving a random one when it is
     * missing, and makes sure a Signal v2 session exists for that tag. Once a tag is saved, later
     * calls reuse it and the existing session.
     */
    private fun ensureSenderTag(room: WhisperRoomSummary): WhisperRoomSummary {
        val existing = room.mySenderTag
        if (!existing.isNullOrBlank()) {
            if (signalV2Session == null) {
                signalV2Session = WhisperSignalV2Session(roomId, existing)
            }
            return room
        }
        val updated = room.copy(mySenderTag = WhisperIds.randomSenderTag())
        roomStore.saveOrUpdate(updated)
        signalV2Session = WhisperSignalV2Session(roomId, updated.mySenderTag ?: "")
        return updated
    }

    /**
     * Throws when there is no sender tag or no Signal v2 session, and sendMessage turns that into
     * an error and a restored draft. The counter is read before it is incremented, so the first
     * envelope carries 0.
     */
    private fun sendLiveText(room: WhisperRoomSummary, text: String, clientId: String): WhisperBufferedMessage {
        val senderTag = room.mySenderTag ?: error("missing_sender_tag")
        val payload = WhisperSignalPayload(
            kind = "text",
            text = text,
            senderTag = senderTag,
            sessionId = sessionId,
            messageId = clientId,
            messageCryptoVersion = 2,
        )
        val encrypted = signalV2Session?.encryptPayload(payload) ?: error("signal_v2_session_not_ready")
        anonSocket.sendRelay(room.id, room.authToken, AnonRelayEnvelope(
            roomId = room.id,
            channel = "relay",
            type = "data",
            sender = senderTag,
            counter = sendCounter++,
            payload = encrypted,
            messageCryptoVersion = 2,
        ))
        return WhisperBufferedMessage(
            id = WhisperIds.stableId("${room.id}:$clientId"),
            roomId = room.id,
            senderTag = senderTag,
            kind = "TEXT",
            content = text,
            clientId = clientId,
            createdAt = OffsetDateTime.now().toString(),
        )
    }

    /**
     * Writes the latest content and its time to the room summary, falling back to the current time
     * when parseEpoch gives 0. A null message, as from an empty list, changes nothing.
     */
    private fun updateRoomPreview(message: WhisperBufferedMessage?) {
        val room = getRoom() ?: return
        if (message == null) return
        roomStore.saveOrUpdate(
            room.copy(
                lastMessageContent = message.content,
                updatedAt = parseEpoch(message.createdAt).takeIf { it > 0 } ?: System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Null or unparseable timestamps give 0 instead of throwing, which sorts them before messages
     * with later times.
     */
    private fun parseEpoch(raw: String?): Long = runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrDefault(0L)

    /**
     * Accepts counters from expectedCounter to expectedCounter + 64 and moves past the accepted
     * one, so replays are rejected while gaps of up to 64 pass. For example, with 6 expected, 5 is
     * rejected and 70 is accepted, which makes 71 expected; then 136 is rejected because it
     * exceeds 135.
     */
    private fun validateCounter(counter: Int): Boolean {
        if (counter < expectedCounter) return false
        if (counter > expectedCounter + 64) return false
        expectedCounter = counter + 1
        return true
    }

    /**
     * Stops all four loops and leaves the room on the socket, without disconnecting the socket
     * itself.
     */
    override fun onCleared() {
        pollingJob?.cancel()
        relayJob?.cancel()
        socketStateJob?.cancel()
        helloRetryJob?.cancel()
        getRoom()?.let { anonSocket.leave(it.id) }
        super.onCleared()
    }

    companion object {
        private const val MESSAGE_SCOPE = "whisper_live"
        private const val SIGNAL_HELLO_RETRY_MS = 1_200L

        /**
         * Builds the view model from the container's shared stores, transport and socket. The cast
         * ignores modelClass, so this factory must be asked only for this class.
         */
        fun factory(
            container: AppContainer,
            roomId: String,
            currentUserId: Int,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
                return WhisperConversationViewModel(
                    appContext = container.appContext,
                    currentUserId = currentUserId,
                    roomId = roomId,
                    roomStore = container.whisperRoomStore,
                    messageStore = container.whisperMessageStore,
                    transport = container.whisperBufferedTransport,
                    anonSocket = container.anonSocket,
                ) as T
            }
        }
    }
}
