/*
 * Runs one call at a time and publishes it through activeSession, taking input from the UI methods
 * and from three realtime socket flows. For a group call the caller shows a session under a random
 * placeholder id, swaps in the server's session, then waits for the callee's X25519 public key by
 * socket event or by polling. Both sides derive the same hex room secret with X25519 and
 * HKDF-SHA256, salted with the call id, and create an ultra anon room with it. Whisper calls take
 * the room's own secret and skip that exchange. A cleanup job hangs up any session that is not
 * ready by 45 seconds or by its expiry.
 */
package com.melrarix.app.core.calls

import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.model.AcceptKSMPCallE2ERequest
import com.melrarix.app.core.model.AnonRoomDeliveryMode
import com.melrarix.app.core.model.CreateUltraAnonRoomRequest
import com.melrarix.app.core.model.EndKSMPCallRequest
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.StartKSMPCallRequest
import com.melrarix.app.core.network.MelrarixApiService
import com.melrarix.app.core.network.RealtimeSocketService
import com.melrarix.app.core.whisper.AnonRoomAuthToken
import com.melrarix.app.core.whisper.WhisperRoomSummary
import java.security.SecureRandom
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

class KSMPCallCoordinator(
    private val api: MelrarixApiService,
    private val realtimeSocket: RealtimeSocketService
) {
    companion object {
        private const val LOG_TAG = "WhisperCallAndroid"
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs every
     * collector and launched job on the main thread, so the plain map, set and vars below are
     * touched from one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val secureRandom = SecureRandom()
    private val _activeSession = MutableStateFlow<KSMPCallSession?>(null)
    val activeSession: StateFlow<KSMPCallSession?> = _activeSession.asStateFlow()
    /**
     * One-shot flag set by requestAutoAnswer and read once by consumeAutoAnswer. Only the latest
     * call id is kept.
     */
    private var pendingAutoAnswerCallId: String? = null
    /**
     * Caller's private key, held from the start request until the callee's key is used. clearState
     * or a successful outgoing accept sets it to null.
     */
    private var e2ePrivateKey: X25519PrivateKeyParameters? = null
    private var sessionCleanupJob: Job? = null
    private var outgoingE2EFallbackJob: Job? = null
    /**
     * First callee key seen per outgoing call. A later event with a different key for the same
     * call is rejected.
     */
    private val outgoingAcceptedPubKeyByCallId = mutableMapOf<String, String>()
    /**
     * Outgoing call ids whose key derivation is running. A socket event and the polling fallback
     * can both deliver the key, and this set stops the second one.
     */
    private val outgoingAcceptInFlight = mutableSetOf<String>()

    /**
     * Each flow is collected in scope for the lifetime of the coordinator.
     */
    init {
        realtimeSocket.incomingCalls
            .onEach(::receiveIncoming)
            .launchIn(scope)
        realtimeSocket.callE2EEvents
            .onEach(::handleOutgoingE2EAccept)
            .launchIn(scope)
        realtimeSocket.callEndEvents
            .onEach { event ->
                _activeSession.value?.takeIf { it.callId == event.callId }?.let {
                    // A remote end only clears local state. The end request is not sent back to
                    // the server.
                    endCall()
                }
            }
            .launchIn(scope)
    }

    fun startOutgoing(
        group: GroupDto,
        kind: KSMPCallKind,
        startMode: StreamVoiceCallStartMode = StreamVoiceCallStartMode.AUTOMATIC
    ) {
        // Starting while any session exists is ignored silently.
        if (_activeSession.value != null) return
        val placeholderId = UUID.randomUUID().toString()
        // A blank roomSecret marks an outgoing session whose keys are not exchanged yet.
        // handleOutgoingE2EAccept and the fallback check for exactly that.
        _activeSession.value = KSMPCallSession(
            callId = placeholderId,
            groupId = group.id,
            kind = kind,
            voiceStartMode = startMode,
            roomId = "",
            roomSecret = "",
            e2eVersion = 1,
            isIncoming = false,
            source = KSMPCallSource.KSMP
        )
        scope.launch {
            runCatching {
                val privateKey = X25519PrivateKeyParameters(secureRandom)
                // The X25519 public key is 32 bytes, which encodes to 44 Base64 characters.
                val publicKeyBase64 = ByteArray(32).also { privateKey.generatePublicKey().encode(it, 0) }
                    .toBase64()
                // The key is stored before the request. An accept event cannot match until the
                // real call id replaces the placeholder at 107.
                e2ePrivateKey = privateKey
                val response = api.startKSMPCall(
                    StartKSMPCallRequest(
                        groupId = group.id,
                        kind = kind.name,
                        e2eVersion = 1,
                        callerPubKey = publicKeyBase64,
                        signalRoute = if (startMode == StreamVoiceCallStartMode.FORCE_TOR) "TOR" else null
                    )
                ).toDomain()
                // The session was ended or replaced while the request ran, so the response is
                // dropped.
                if (_activeSession.value?.callId != placeholderId) return@launch
                _activeSession.value = KSMPCallSession(
                    callId = response.callId,
                    groupId = response.groupId,
                    kind = response.kind,
                    voiceStartMode = startMode,
                    roomId = response.roomId,
                    roomSecret = response.roomSecret,
                    e2eVersion = response.e2eVersion,
                    isIncoming = false,
                    callerId = response.callerId,
                    expiresAt = response.expiresAt,
                    source = KSMPCallSource.KSMP
                )
                scheduleCleanupIfStuck()
                // Accept events that arrived while the placeholder id was active were rejected by
                // the call id check, and this polling picks the key up instead.
                startOutgoingE2EFallbackIfNeeded(response.callId)
            }.onFailure {
                // Drops the placeholder so a new call can be started; a call started since stays.
                if (_activeSession.value?.callId == placeholderId) clearState()
            }
        }
    }

    fun receiveIncoming(payload: KSMPCallPayload) {
        // An already expired offer is ignored.
        if (payload.expiresAt != null && payload.expiresAt <= OffsetDateTime.now()) return
        val current = _activeSession.value
        // While another call is active, a new offer is dropped with no reply.
        if (current != null && current.callId != payload.callId) return
        // A repeated delivery of the current call is a no-op.
        if (current?.callId == payload.callId) return
        val startMode = when (payload.signalRoute) {
            KSMPCallSignalRoute.TOR -> StreamVoiceCallStartMode.FORCE_TOR
            else -> StreamVoiceCallStartMode.AUTOMATIC
        }
        // The session is shown at once with the payload's room secret. For v1 calls with a caller
        // key, prepareIncomingE2E later replaces it with the derived one.
        _activeSession.value = KSMPCallSession(
            callId = payload.callId,
            groupId = payload.groupId,
            kind = payload.kind,
            voiceStartMode = startMode,
            roomId = payload.roomId,
            roomSecret = payload.roomSecret,
            e2eVersion = payload.e2eVersion,
            callerPubKey = payload.callerPubKey,
            isIncoming = true,
            callerId = payload.callerId,
            expiresAt = payload.expiresAt,
            source = KSMPCallSource.KSMP
        )
        scheduleCleanupIfStuck()
        // Any other version, or a missing caller key, keeps the server-supplied secret.
        if (payload.e2eVersion == 1 && !payload.callerPubKey.isNullOrBlank()) {
            prepareIncomingE2E(
                callId = payload.callId,
                groupId = payload.groupId,
                kind = payload.kind,
                roomId = payload.roomId,
                callerPubKey = payload.callerPubKey,
                callerId = payload.callerId,
                expiresAt = payload.expiresAt,
                startMode = startMode
            )
        }
    }

    fun requestAutoAnswer(callId: String) {
        pendingAutoAnswerCallId = callId
    }

    /**
     * No server call is made, and the id is random. The session already holds the room secret, so
     * no key exchange follows.
     */
    fun startWhisperOutgoing(
        room: WhisperRoomSummary,
        kind: KSMPCallKind,
        startMode: StreamVoiceCallStartMode = StreamVoiceCallStartMode.AUTOMATIC
    ) {
        if (_activeSession.value != null) return
        _activeSession.value = KSMPCallSession(
            callId = UUID.randomUUID().toString(),
            groupId = whisperSyntheticGroupId(room.id),
            kind = kind,
            voiceStartMode = startMode,
            roomId = room.id,
            roomSecret = room.secret,
            e2eVersion = 1,
            isIncoming = false,
            source = KSMPCallSource.WHISPER_ANON
        )
    }

    /**
     * Uses the same busy and duplicate rules as receiveIncoming, but checks no expiry and sets no
     * cleanup job.
     */
    fun receiveWhisperIncoming(
        room: WhisperRoomSummary,
        callId: String,
        kind: KSMPCallKind,
        startMode: StreamVoiceCallStartMode = StreamVoiceCallStartMode.AUTOMATIC
    ) {
        val current = _activeSession.value
        if (current != null && current.callId != callId) return
        if (current?.callId == callId) return
        _activeSession.value = KSMPCallSession(
            callId = callId,
            groupId = whisperSyntheticGroupId(room.id),
            kind = kind,
            voiceStartMode = startMode,
            roomId = room.id,
            roomSecret = room.secret,
            e2eVersion = 1,
            isIncoming = true,
            source = KSMPCallSource.WHISPER_ANON
        )
    }

    /**
     * Returns true at most once per request, and only for the requested call id.
     */
    fun consumeAutoAnswer(callId: String): Boolean {
        if (pendingAutoAnswerCallId == callId) {
            pendingAutoAnswerCallId = null
            return true
        }
        return false
    }

    /**
     * The session is captured before launching. Local state is cleared after the end request
     * whether it succeeds, returns not ok, or throws.
     */
    fun hangup(reason: String? = null) {
        val active = _activeSession.value ?: return
        scope.launch {
            runCatching { api.endKSMPCall(active.callId, EndKSMPCallRequest(reason)).ok == true }
            endCall()
        }
    }

    fun endCall() {
        clearState()
    }

    private fun clearState() {
        // The id is read before the session is nulled, so the per-call map and set entries can
        // still be removed.
        val endedCallId = _activeSession.value?.callId
        _activeSession.value = null
        pendingAutoAnswerCallId = null
        e2ePrivateKey = null
        // Both jobs are cancelled, so a pending timeout or poll cannot act on a later call.
        sessionCleanupJob?.cancel()
        sessionCleanupJob = null
        outgoingE2EFallbackJob?.cancel()
        outgoingE2EFallbackJob = null
        if (endedCallId != null) {
            outgoingAcceptedPubKeyByCallId.remove(endedCallId)
            outgoingAcceptInFlight.remove(endedCallId)
        }
    }

    private fun prepareIncomingE2E(
        callId: String,
        groupId: Int,
        kind: KSMPCallKind,
        roomId: String,
        callerPubKey: String,
        callerId: Int?,
        expiresAt: OffsetDateTime?,
        startMode: StreamVoiceCallStartMode
    ) {
        scope.launch {
            // Each incoming call gets a fresh key pair. It stays local to this coroutine and is
            // not stored in e2ePrivateKey.
            val privateKey = X25519PrivateKeyParameters(secureRandom)
            val publicKeyBase64 = ByteArray(32).also { privateKey.generatePublicKey().encode(it, 0) }.toBase64()
            val accepted = runCatching {
                api.acceptKSMPCallE2E(
                    AcceptKSMPCallE2ERequest(callId = callId, calleePubKey = publicKeyBase64)
                ).ok == true
            }.getOrDefault(false)
            // If the server refuses or fails the callee key, the call ends, but only if it is
            // still the active one.
            if (!accepted) {
                if (_activeSession.value?.callId == callId) {
                    endCall()
                }
                return@launch
            }

            val roomSecret = deriveCallRoomSecretHex(
                callId = callId,
                localPrivateKey = privateKey,
                peerPubKeyBase64 = callerPubKey
            ) ?: return@launch
            val roomToken = AnonRoomAuthToken.derive(roomId, roomSecret)
            // The callee creates the room too, with a token derived from the shared secret.
            val roomReady = createUltraRoomWithRetries(roomId, roomToken)
            if (!roomReady) {
                if (_activeSession.value?.callId == callId) {
                    endCall()
                }
                return@launch
            }

            // Checked again, because the call may have ended during the network steps.
            if (_activeSession.value?.callId != callId) return@launch
            _activeSession.value = KSMPCallSession(
                callId = callId,
                groupId = groupId,
                kind = kind,
                voiceStartMode = startMode,
                roomId = roomId,
                roomSecret = roomSecret,
                e2eVersion = 1,
                callerPubKey = callerPubKey,
                isIncoming = true,
                callerId = callerId,
                expiresAt = expiresAt,
                source = KSMPCallSource.KSMP
            )
            // The timer restarts, so the keyed session gets a fresh window.
            scheduleCleanupIfStuck()
        }
    }

    private fun handleOutgoingE2EAccept(event: KSMPCallE2EAcceptEvent) {
        val active = _activeSession.value ?: return
        if (active.callId != event.callId) return
        // This applies only to an outgoing call still waiting for a secret. A late event after
        // keying is ignored.
        if (active.isIncoming || active.roomSecret.isNotBlank()) return
        // Without a held private key nothing can be derived. That is the case after keying and
        // after clearState.
        val privateKey = e2ePrivateKey ?: return
        val existingEarlyPub = outgoingAcceptedPubKeyByCallId[event.callId]
        if (existingEarlyPub != null && existingEarlyPub != event.calleePubKey) {
            AppLog.d(
                LOG_TAG,
                "outgoing e2e accept conflict callId=${event.callId} existing=${existingEarlyPub.take(12)} new=${event.calleePubKey.take(12)}"
            )
            return
        }
        if (outgoingAcceptInFlight.contains(event.callId)) {
            AppLog.d(
                LOG_TAG,
                "outgoing e2e accept duplicate callId=${event.callId} key=${event.calleePubKey.take(12)}"
            )
            return
        }
        // Both are recorded before launching, so a second event arriving while the coroutine
        // suspends is caught by the checks above.
        outgoingAcceptedPubKeyByCallId[event.callId] = event.calleePubKey
        outgoingAcceptInFlight.add(event.callId)
        scope.launch {
            // The callee key is known, so polling is stopped.
            outgoingE2EFallbackJob?.cancel()
            val roomSecret = deriveCallRoomSecretHex(
                callId = active.callId,
                localPrivateKey = privateKey,
                peerPubKeyBase64 = event.calleePubKey
            ) ?: run {
                // The call id leaves the in-flight set, but its key stays in the map, so only the
                // same key can retry.
                outgoingAcceptInFlight.remove(event.callId)
                return@launch
            }
            AppLog.d(
                LOG_TAG,
                "outgoing e2e accept derive callId=${event.callId} key=${event.calleePubKey.take(12)}"
            )
            // The caller creates the room with the same derived secret, so both sides reach the
            // same room.
            val roomToken = AnonRoomAuthToken.derive(active.roomId, roomSecret)
            val roomReady = createUltraRoomWithRetries(active.roomId, roomToken)
            if (!roomReady) {
                outgoingAcceptInFlight.remove(event.callId)
                if (_activeSession.value?.callId == active.callId) {
                    endCall()
                }
                return@launch
            }
            // The call ended or changed during room creation, so the secret is not applied.
            if (_activeSession.value?.callId != active.callId) {
                outgoingAcceptInFlight.remove(event.callId)
                return@launch
            }
            outgoingE2EFallbackJob?.cancel()
            outgoingE2EFallbackJob = null
            e2ePrivateKey = null
            outgoingAcceptInFlight.remove(event.callId)
            // Only roomSecret changes. The callId, roomId and other fields stay from the captured
            // session.
            _activeSession.value = active.copy(roomSecret = roomSecret)
            scheduleCleanupIfStuck()
        }
    }

    private fun startOutgoingE2EFallbackIfNeeded(callId: String) {
        outgoingE2EFallbackJob?.cancel()
        outgoingE2EFallbackJob = scope.launch {
            // The loop polls for about 18 seconds at 350 ms gaps, plus request time, so roughly 51
            // polls at most.
            val deadline = System.currentTimeMillis() + 18_000
            while (System.currentTimeMillis() < deadline) {
                val active = _activeSession.value ?: return@launch
                // Polling stops once the call is gone, is not this outgoing call, or already has a
                // secret.
                if (active.callId != callId || active.isIncoming || active.roomSecret.isNotBlank()) {
                    return@launch
                }
                // A failed fetch counts as "no key yet", and the loop keeps polling.
                val status = runCatching { api.fetchKSMPCallE2EStatus(callId) }.getOrNull()
                val calleePubKey = status?.calleePubKey?.takeIf { it.isNotBlank() }
                if (calleePubKey != null) {
                    // The key goes through the same path as a socket event, so the duplicate and
                    // conflict guards apply to it too.
                    handleOutgoingE2EAccept(
                        KSMPCallE2EAcceptEvent(
                            callId = callId,
                            calleePubKey = calleePubKey
                        )
                    )
                    return@launch
                }
                delay(350)
            }
        }
    }

    private suspend fun createUltraRoomWithRetries(roomId: String, authToken: String): Boolean {
        // Each failed attempt waits the matching delay, so three failures take at least 1.5
        // seconds plus request time before returning false.
        val delaysMs = longArrayOf(150L, 450L, 900L)
        repeat(3) { attempt ->
            val ok = runCatching {
                // ONLINE_ONLY delivery is requested for every call room.
                api.createUltraAnonRoom(
                    CreateUltraAnonRoomRequest(
                        roomId = roomId,
                        authToken = authToken,
                        deliveryMode = AnonRoomDeliveryMode.ONLINE_ONLY
                    )
                ).ok == true
            }.getOrDefault(false)
            if (ok) return true
            delay(delaysMs[attempt])
        }
        return false
    }

    /**
     * The id depends only on the room id's hashCode. For example, a hashCode of 41 gives -42.
     */
    private fun whisperSyntheticGroupId(roomId: String): Int {
        // stable negative id derived from the room id
        return -(kotlin.math.abs(roomId.hashCode()) + 1)
    }

    /**
     * Each call replaces the previous timer, so the window restarts on every session update that
     * calls this.
     */
    private fun scheduleCleanupIfStuck() {
        sessionCleanupJob?.cancel()
        val session = _activeSession.value ?: return
        val maxLifetime = session.expiresAt ?: OffsetDateTime.now().plusSeconds(70)
        val softDeadline = OffsetDateTime.now().plusSeconds(45)
        // The result is whichever comes first: expiry, or 45 seconds from now. With no expiry the
        // 70-second fallback never wins. An expiry 30 seconds away gives 30 seconds, and no expiry
        // gives 45.
        val cleanupAt = if (maxLifetime.isBefore(softDeadline)) maxLifetime else softDeadline
        val delayMs = Duration.between(OffsetDateTime.now(), cleanupAt).toMillis().coerceAtLeast(0L)
        sessionCleanupJob = scope.launch {
            // If the deadline has already passed, no timeout hangup is scheduled.
            if (delayMs <= 0L) return@launch
            delay(delayMs)
            val current = _activeSession.value ?: return@launch
            if (current.callId != session.callId) return@launch
            // A session that is ready by the deadline is left alone. An unready one is ended
            // through the server with reason "timeout".
            if (!current.isReady) {
                hangup(reason = "timeout")
            }
        }
    }

    private fun deriveCallRoomSecretHex(
        callId: String,
        localPrivateKey: X25519PrivateKeyParameters,
        peerPubKeyBase64: String
    ): String? {
        val peerPublicBytes = runCatching {
            Base64.getDecoder().decode(peerPubKeyBase64)
        }.getOrNull() ?: return null
        // Only a 32-byte X25519 public key is accepted. Other lengths and bad Base64 return null.
        if (peerPublicBytes.size != 32) return null
        val agreement = X25519Agreement()
        agreement.init(localPrivateKey)
        val shared = ByteArray(32)
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPublicBytes, 0), shared, 0)
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        // HKDF uses the X25519 shared secret as input, the call id as salt and a fixed label as
        // info. Both peers use the same call id, so both get the same output.
        hkdf.init(
            HKDFParameters(
                shared,
                callId.toByteArray(Charsets.UTF_8),
                "melrarix.call.room-secret.v1".toByteArray(Charsets.UTF_8)
            )
        )
        val out = ByteArray(32)
        hkdf.generateBytes(out, 0, out.size)
        // The 32 bytes become 64 lowercase hex characters. That string is both the session's
        // roomSecret and the input to AnonRoomAuthToken.derive.
        return out.joinToString(separator = "") { b -> "%02x".format(b) }
    }

    /**
     * Uses the standard Base64 alphabet with padding, the same one deriveCallRoomSecretHex
     * decodes.
     */
    private fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)
}
