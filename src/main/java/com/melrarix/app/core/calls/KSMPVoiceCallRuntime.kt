/*
 * Runs one call at a time between this device and a peer in a shared room. It covers encrypted
 * signalling over the anonymous relay, X25519 key agreement, transport and codec negotiation,
 * voice capture and playback, chunked H.264 video, and per-minute billing with sponsor hand-off.
 * Outgoing signalling goes through sendSignalPayload, and incoming signalling arrives in
 * handleRelayEnvelope, which dispatches on the decrypted kind and sets per-call flags (hello,
 * ready, invite, accept, key-ready) that maybeActivate checks before media starts. A verified
 * hello yields rootKey, from which the call key, the two directional send keys and the
 * verification code are derived, and each voice or video packet is AES-GCM sealed under a 12-byte
 * nonce of sender prefix plus counter. Collectors started in init feed frames into two drop-oldest
 * flows handled on Dispatchers.Default, while codecLock and the videoAssemblies monitor guard what
 * both threads touch.
 */
package com.melrarix.app.core.calls

import android.app.Application
import android.content.Context
import android.view.Surface
import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.network.AnonCallMediaFrame
import com.melrarix.app.core.network.AnonCallVideoBinaryFrame
import com.melrarix.app.core.network.AnonRelayEnvelope
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.network.RealtimeSocketService
import com.melrarix.app.core.settings.WhisperCallRate
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.core.whisper.AnonRoomAuthToken
import com.melrarix.app.core.whisper.WhisperIds
import com.melrarix.app.core.whisper.WhisperSignalCrypto
import com.melrarix.app.core.whisper.WhisperSignalPayload
import com.melrarix.app.core.whisper.WhisperSignalV2Session
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Owns the lifecycle of a single call: signalling, key readiness, voice encode and decode, video
 * assembly and billing sponsorship.
 *
 * Runs one call at a time; startSession always tears the previous call down first, so state never
 * carries between calls.
 */
class KSMPVoiceCallRuntime(
    private val appContext: Context,
    private val coordinator: KSMPCallCoordinator,
    private val realtimeSocket: RealtimeSocketService,
    private val anonSocket: AnonSocketService,
    private val whisperCallSettingsStore: WhisperCallSettingsStore,
    private val callHeartsBillingStore: CallHeartsBillingStore,
) {
    /**
     * Several of these constants are minimum gaps between resends, measured as
     * System.currentTimeMillis deltas. A send that comes sooner than its gap is skipped, not
     * queued. MAX_BINARY_VIDEO_CHUNK_BYTES bounds each sealed video chunk, IV and tag included.
     */
    companion object {
        private const val HELLO_RESEND_INTERVAL_MS = 200L
        private const val LOG_TAG = "WhisperCallAndroid"
        private const val MAX_BINARY_VIDEO_CHUNK_BYTES = 24576
        private const val READY_RESEND_INTERVAL_MS = 450L
        private const val SIGNAL_CHANNEL = "relay"
        private const val VIDEO_KEY_READY_INTERVAL_MS = 700L
        private const val VOICE_KEY_READY_INTERVAL_MS = 700L
        private const val HELLO_MIN_REPEAT_MS = 200L
        private const val READY_MIN_REPEAT_MS = 450L
        private const val VOICE_KEY_READY_RETRY_MS = 700L
        private const val VOICE_KEY_READY_MIN_REPEAT_MS = 700L
        private const val TAG = "WhisperCallAndroid"

        // Matches "video:<width>x<height>" with an optional codec segment before the size.
        private val VIDEO_KIND_REGEX = Regex("video:(?:([a-z0-9]+):)?(\\d+)x(\\d+)", RegexOption.IGNORE_CASE)
    }

    /**
     * These are plain aliases of the constructor stores. The rest of the class reads settings and
     * billing through these two names.
     */
    private val callSettingsStore: WhisperCallSettingsStore = whisperCallSettingsStore
    private val billingStore: CallHeartsBillingStore = callHeartsBillingStore

    /**
     * SupervisorJob keeps one failed collector or retry loop from cancelling its siblings.
     * Main.immediate runs a launch at once when the caller is already on the main thread.
     * Cancelling this scope in release ends every job it owns.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val secureRandom = SecureRandom()
    /**
     * Guards voiceCodec, voiceDecodeCodec and voiceDecodeCodecKind. The Default-thread encode and
     * decode paths and the main-thread profile changes all take it before touching or releasing a
     * codec.
     */
    private val codecLock = Any()
    private var voiceCodec: WhisperOpusCodec? = null
    private var voiceDecodeCodec: WhisperOpusCodec? = null
    private var voiceDecodeCodecKind: String? = null
    private var voiceStream: WhisperVoiceStream? = null
    private var voiceStreamSampleRate: Int? = null
    private var voiceStreamFrameDurationMs: Int? = null
    /**
     * tryEmit never suspends the capture callback. With room for 8 frames and DROP_OLDEST, a slow
     * encoder loses the oldest captured audio instead of stalling capture.
     */
    private val outgoingVoiceFrames = MutableSharedFlow<PendingOutgoingVoiceFrame>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Incoming media frames wait here for decoding on Dispatchers.Default. With 96 slots and
     * DROP_OLDEST, a backlog discards old audio rather than blocking the socket collector.
     */
    internal val incomingVoiceFrames = MutableSharedFlow<PendingIncomingVoiceFrame>(
        extraBufferCapacity = 96,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private var outgoingVoiceJob: Job? = null
    private var incomingVoiceJob: Job? = null
    private var relayEventsJob: Job? = null
    private var callEventsJob: Job? = null
    private var callVideoEventsJob: Job? = null

    /**
     * Each update replaces the whole value via copy(). The flow is written both from the main
     * scope and from the Default collectors, for example when a video frame completes.
     */
    private val _state = MutableStateFlow(KSMPVoiceRuntimeState())
    val state: StateFlow<KSMPVoiceRuntimeState> = _state.asStateFlow()

    private var currentUserId: Int? = null
    private var currentSession: KSMPCallSession? = null
    private var room: KSMPCallRoom? = null
    /**
     * Set by a verified hello as an X25519 agreement with the peer's ratchet key, run through
     * HKDF, and cleared per call. The call key, the directional keys and the verification code all
     * derive from it, so none exist until a hello arrives.
     */
    private var rootKey: ByteArray? = null
    /**
     * localSendKey seals what this side sends, and peerSendKey opens what the peer sends.
     * ensureDirectionalKeys fills both together, and startSession and stopInternal clear them.
     */
    private var localSendKey: ByteArray? = null
    private var peerSendKey: ByteArray? = null
    private var peerReady: Boolean = false
    private var peerInvited: Boolean = false
    private var peerAccepted: Boolean = false
    /**
     * This per-call voice packet counter becomes the last eight bytes of each nonce and, in
     * per-packet mode, part of the key derivation. It therefore must not repeat under one key.
     */
    private var sendCounter: Long = 0L
    /**
     * didSendHello and didReceiveHello track the hello exchange, and didSendReady tracks the ready
     * message. The voiceKeyReady pair records whether each side has announced its directional
     * keys. startSession clears all of these.
     */
    private var didSendHello: Boolean = false
    private var didReceiveHello: Boolean = false
    private var didSendReady: Boolean = false
    private var voiceKeyReadyLocal: Boolean = false
    private var voiceKeyReadyRemote: Boolean = false
    /**
     * This is the transport the caller named in its invite, kept by the callee until
     * sendVoiceAccept or sendVideoAccept negotiates the final selectedTransport from it. It stays
     * null when nothing was offered or parseTransport did not recognise the value.
     */
    private var offeredTransport: KSMPVoiceTransport? = null
    /**
     * pendingIncomingAccept records that the user accepted before the invite arrived, so a later
     * voiceInvite or videoInvite sends the accept at once. pendingActivate records that media
     * should start as soon as maybeActivate finds the handshake complete.
     */
    private var pendingIncomingAccept: Boolean = false
    private var pendingActivate: Boolean = false
    /**
     * This holds an auto-answer request for a call id that may not be running yet. syncSession and
     * startSession consume it when that incoming call becomes current.
     */
    private var pendingAutoAnswerCallId: String? = null
    private var helloRetryJob: Job? = null
    private var readyRetryJob: Job? = null
    private var inviteRetryJob: Job? = null
    private var acceptRetryJob: Job? = null
    private var selectedPcmMode: WhisperCallSettingsStore.PcmLosslessMode? = null
    private var selectedTransport: KSMPVoiceTransport = KSMPVoiceTransport.RELAY
    private var selectedCryptoMode: WhisperCallSettingsStore.CallCryptoMode =
        WhisperCallSettingsStore.CallCryptoMode.SESSION
    /**
     * Billing starts as PAYER on outgoing calls and FREE on incoming ones. An accepted sponsor
     * response turns a payer FREE, and accepting a sponsor request turns the callee into PAYER.
     */
    private var currentBillingMode: KSMPCallBillingMode = KSMPCallBillingMode.PAYER
    /**
     * This is non-null while the one-minute out-of-hearts grace runs. It also keeps
     * beginSponsorGraceIfNeeded from starting a second timer.
     */
    private var sponsorGraceEndsAtMs: Long? = null
    private var sponsorGraceJob: Job? = null
    private var billingTickJob: Job? = null
    /**
     * These send timestamps rate-limit the hello, ready and key-ready messages. startSession
     * zeroes them, so the first send of each kind is never throttled.
     */
    private var lastHelloSentAtMs: Long = 0L
    private var lastReadySentAtMs: Long = 0L
    private var lastVoiceKeyReadySentAtMs: Long = 0L
    private var lastVideoKeyReadySentAtMs: Long = 0L
    /**
     * Each hello carries a bundle from this per-call object. It is created in startSession and
     * dropped in stopInternal.
     */
    private var signalV2Session: WhisperSignalV2Session? = null
    /**
     * The epoch is sent with every media packet and feeds per-packet key derivation. It is reset
     * to 0 at session start and whenever directional keys are derived.
     */
    private var callEpoch: Int = 0
    private var voiceKeyReadyRetryJob: Job? = null

    /**
     * Offer details received before the session exists, keyed by call id.
     * applyPendingIncomingWhisperOffer removes an entry when that incoming call starts.
     */
    private val pendingIncomingWhisperOffers = mutableMapOf<String, PendingIncomingWhisperOffer>()
    /**
     * This bundle version is advertised in invites and accepts only when the transport is
     * WS_BINARY_V1 and the voice kind is pcm16.
     */
    private val wsBinaryPcmBundleSupported = 2

    /**
     * A random id at first, regenerated in startSession. Once a hello is verified, it is replaced
     * by a value derived from both ratchet public keys, so both sides end up with the same id.
     */
    private var sessionId: String = UUID.randomUUID().toString()
    /**
     * The ratchet key signs into the hello and feeds the root key agreement. The receiver key's
     * public half is sent in callKeyHello. Both are regenerated for each call.
     */
    private var localRatchetKey: X25519PrivateKeyParameters = X25519PrivateKeyParameters(secureRandom)
    private var localReceiverKey: X25519PrivateKeyParameters = X25519PrivateKeyParameters(secureRandom)
    private var selectedProfile: VoiceCodecProfile =
        VoiceCodecProfiles.forQuality(WhisperCallSettingsStore.VoiceQuality.BASIC)
    /**
     * Partially received video frames, keyed by media id. Every access synchronises on the map
     * itself, because relay chunks arrive on Main and binary chunks on Default.
     */
    private val videoAssemblies = mutableMapOf<String, VideoAssembly>()
    /**
     * The decoder is created lazily and survives calls. stopInternal only detaches its surface.
     */
    private var videoDecoder: WhisperH264SurfaceDecoder? = null
    private var remoteVideoSurface: Surface? = null
    /**
     * The video profile is recomputed from settings and transport whenever a video invite or
     * accept is sent.
     */
    private var videoProfile: WhisperVideoProfile = WhisperVideoProfiles.P540
    private var videoKeyReadyLocal: Boolean = false
    private var videoKeyReadyRemote: Boolean = false
    private var didAnswerCallKeyHello: Boolean = false
    private var didSendAccept: Boolean = false
    private var videoSendCounter: Long = 0L
    /**
     * Unlike the other counters, neither startSession nor stopInternal resets this one, so video
     * frame ids keep rising for the runtime's lifetime.
     */
    private var videoFrameCounter: Long = 0L

    /**
     * Seven collectors run for the runtime's whole life. Relay signalling and sponsor events are
     * handled on the main scope. Call media, video binary frames and both voice queues run on
     * Dispatchers.Default, so decoding and encoding stay off the main thread.
     */
    init {
        relayEventsJob = scope.launch {
            anonSocket.relayEvents.collect(RelayEnvelopeCollector(this@KSMPVoiceCallRuntime))
        }
        callEventsJob = scope.launch(Dispatchers.Default) {
            anonSocket.callEvents.collect(MediaFrameCollector(this@KSMPVoiceCallRuntime))
        }
        callVideoEventsJob = scope.launch(Dispatchers.Default) {
            anonSocket.callVideoEvents.collect(VideoBinaryFrameCollector(this@KSMPVoiceCallRuntime))
        }
        scope.launch {
            realtimeSocket.callBillingSponsorRequestEvents.collect(SponsorRequestCollector(this@KSMPVoiceCallRuntime))
        }
        scope.launch {
            realtimeSocket.callBillingSponsorResponseEvents.collect(SponsorResponseCollector(this@KSMPVoiceCallRuntime))
        }
        incomingVoiceJob = scope.launch(Dispatchers.Default) {
            incomingVoiceFrames.collect(PendingIncomingVoiceFrameCollector(this@KSMPVoiceCallRuntime))
        }
        outgoingVoiceJob = scope.launch(Dispatchers.Default) {
            outgoingVoiceFrames.collect(PendingOutgoingVoiceFrameCollector(this@KSMPVoiceCallRuntime))
        }
    }

    /**
     * This reconciles the coordinator's view of the call with the runtime. A null session ends a
     * running call with billing closed. A session that is not yet ready only updates the displayed
     * phase. A new call id or room secret restarts everything through startSession.
     */
    fun syncSession(userId: Int, session: KSMPCallSession?) {
        currentUserId = userId
        if (session == null) {
            if (currentSession != null) stopInternal(endBilling = true)
            return
        }
        if (!session.isReady) {
            // A different call that is not yet ready still tears down the old one, so keys and
            // billing from the previous call cannot leak into the new id.
            if (currentSession != null && currentSession?.callId != session.callId) stopInternal(endBilling = true)
            _state.value = _state.value.copy(
                runtimeCallId = session.callId,
                phase = if (session.isIncoming) KSMPVoiceRuntimePhase.INCOMING else KSMPVoiceRuntimePhase.CONNECTING,
                remoteVideoErrorMessage = null,
                relaySessionKey = null,
            )
            return
        }
        // A changed roomSecret for the same call id also forces a restart, because the room, auth
        // token and signal key all derive from the secret.
        if (currentSession == null || currentSession?.callId != session.callId || currentSession?.roomSecret != session.roomSecret) {
            startSession(userId, session)
            return
        }
        // With the same call already running, only auto-answer is handled here. Because ||
        // short-circuits, consumeAutoAnswer is asked only when no local request matches.
        if (session.isIncoming && (pendingAutoAnswerCallId == session.callId || coordinator.consumeAutoAnswer(session.callId))) {
            pendingAutoAnswerCallId = null
            requestIncomingAccept()
        }
    }

    /**
     * This stores the request for a call that may not have started yet. The accept goes out
     * immediately only when that incoming call is already current.
     */
    fun requestAutoAnswer(callId: String) {
        pendingAutoAnswerCallId = callId
        if (currentSession?.callId == callId && currentSession?.isIncoming == true) requestIncomingAccept()
    }

    /**
     * Re-runs the activation check. Media starts only if the handshake conditions in maybeActivate
     * already hold.
     */
    fun retryMedia() {
        maybeActivate()
    }

    /**
     * The invite details are kept until startSession applies them for an incoming anonymous call.
     * A second offer for the same call id overwrites the first.
     */
    fun primeIncomingWhisperOffer(callId: String, payload: WhisperSignalPayload, kind: KSMPCallKind) {
        AppLog.d(
            "WhisperCallAndroid",
            "primeIncomingWhisperOffer callId=$callId kind=${kind.name} transport=${payload.callTransport ?: "relay"} crypto=${payload.callCryptoMode ?: "session"}"
        )
        pendingIncomingWhisperOffers[callId] = PendingIncomingWhisperOffer(
            kind = kind,
            mediaKind = payload.mediaKind,
            callTransport = payload.callTransport,
            callCryptoMode = payload.callCryptoMode,
            callPcmMode = payload.callPcmMode,
        )
    }

    /**
     * Only the callee can decline. The decline is sent over signalling before the coordinator ends
     * the call, because ending triggers stopInternal through syncSession, which drops the room
     * that sendSignalPayload needs.
     */
    fun declineCurrentCall() {
        val session = currentSession ?: return
        if (!session.isIncoming) return
        sendSignalPayload(
            WhisperSignalPayload(
                senderUserId = room?.mySenderTag,
                type = if (session.kind == KSMPCallKind.VIDEO) "videoDecline" else "voiceDecline",
                sessionId = sessionId,
                callId = session.callId,
            )
        )
        coordinator.endCall()
    }

    /**
     * Either side can hang up. The end message goes out first for the same reason as the decline,
     * and reason passes through unchanged, null included.
     */
    fun hangupCurrentCall(reason: String? = null) {
        val session = currentSession ?: return
        sendSignalPayload(
            WhisperSignalPayload(
                senderUserId = room?.mySenderTag,
                type = if (session.kind == KSMPCallKind.VIDEO) "videoEnd" else "voiceEnd",
                sessionId = sessionId,
                callId = session.callId,
                reason = reason,
            )
        )
        coordinator.endCall()
    }

    /**
     * The binary relay flag is true only for a video call whose selected transport is
     * WS_BINARY_V1, and it lets the settings choose a different profile for that path.
     */
    fun currentVideoProfile(): WhisperVideoProfile {
        val binaryRelay = currentSession?.kind == KSMPCallKind.VIDEO && selectedTransport == KSMPVoiceTransport.WS_BINARY_V1
        return WhisperVideoProfiles.resolve(callSettingsStore.videoQuality, binaryRelay)
    }

    /**
     * A null or blank kind is logged as an error and returned as null, so callers can stop with
     * voice_profile_invalid instead of sending an empty kind.
     */
    private fun profileKindOrNull(profile: VoiceCodecProfile?): String? =
        nonBlankOrNull(profile?.kind) ?: run {
            AppLog.e("WhisperCallAndroid", "voice profile kind missing")
            null
        }

    private fun normalizedProfileKind(profile: VoiceCodecProfile?): String? =
        profileKindOrNull(profile)?.lowercase()

    private fun profileSummary(profile: VoiceCodecProfile): String {
        return "kind=${profile.kind ?: "null"} sr=${profile.sampleRate} br=${profile.bitrate} frameMs=${profile.frameDurationMs}"
    }

    private fun logProfileState(reason: String, profile: VoiceCodecProfile = selectedProfile, extra: String = "") {
        AppLog.d("WhisperCallAndroid", "voiceProfile $reason ${profileSummary(profile)}${if (extra.isBlank()) "" else " $extra"}")
    }

    /**
     * The label follows the normalised profile kind. pcm16 additionally splits on the negotiated
     * PCM mode, or on the stored setting when none was negotiated. Any other kind shows Economy
     * only when the stored quality is ECONOMY.
     */
    fun currentVoiceQualityLabel(): String {
        return when (normalizedProfileKind(selectedProfile)) {
            null -> "StreamVoice Basic"
            "opus48u" -> "StreamVoice Ultra"
            "opus48" -> "StreamVoice HD"
            "pcm16" -> {
                when (selectedPcmMode ?: callSettingsStore.pcmLosslessMode) {
                    WhisperCallSettingsStore.PcmLosslessMode.ECHO_CANCELLED -> "StreamVoice Lossless AEC"
                    WhisperCallSettingsStore.PcmLosslessMode.RAW -> "StreamVoice Lossless RAW"
                }
            }
            else -> if (callSettingsStore.voiceQuality == WhisperCallSettingsStore.VoiceQuality.ECONOMY) "StreamVoice Economy" else "StreamVoice Basic"
        }
    }

    /**
     * The flag lives in the state even without a stream. ensureVoiceStreamForProfile applies it to
     * whichever stream is created or reused later, so muting before media starts still takes
     * effect.
     */
    fun toggleMicMuted() {
        val next = !_state.value.isMicMuted
        voiceStream?.setMuted(next)
        _state.value = _state.value.copy(isMicMuted = next)
    }

    fun toggleSpeakerEnabled() {
        val next = !_state.value.isSpeakerEnabled
        voiceStream?.setSpeakerEnabled(next)
        _state.value = _state.value.copy(isSpeakerEnabled = next)
    }

    /**
     * A null surface detaches the decoder and clears isVideoSurfaceReady. The surface is also
     * remembered so that startSession can reattach it for the next call.
     */
    fun bindRemoteVideoSurface(surface: Surface?) {
        remoteVideoSurface = surface
        if (surface == null) {
            videoDecoder?.attachSurface(null)
            _state.value = _state.value.copy(isVideoSurfaceReady = false)
            return
        }
        // This callback sets isVideoSurfaceReady. A decoder created in startSession instead sets
        // remoteVideoFirstFrameRendered, so which flag changes depends on where the decoder was
        // first built.
        if (videoDecoder == null) {
            videoDecoder = WhisperH264SurfaceDecoder {
                _state.value = _state.value.copy(isVideoSurfaceReady = true)
            }
        }
        videoDecoder?.attachSurface(surface)
    }

    fun submitCapturedVideoFrame(encodedFrame: ByteArray, width: Int, height: Int) {
        val session = currentSession ?: return
        // Frames are sent only during an active video call once local video keys exist. Until the
        // peer confirms its video keys, each frame also re-sends videoKeyReady, which is throttled
        // to one per 700 ms.
        if (session.kind != KSMPCallKind.VIDEO || _state.value.phase != KSMPVoiceRuntimePhase.ACTIVE || !videoKeyReadyLocal) return
        if (!videoKeyReadyRemote) sendVideoKeyReady()
        // Every chunk of this frame shares this id. If any chunk fails to encrypt, for example
        // before localSendKey exists, the `?: return` inside map drops the whole frame. Example: a
        // 60,000-byte frame splits into 24,548, 24,548 and 10,904 bytes, which seal to 24,576,
        // 24,576 and 10,932.
        val frameId = nextVideoFrameId()
        // Chunks are capped at 24,576 bytes. Every chunk carries the same frameId and the total
        // count, so the receiver can reassemble the frame. The receiver opens each chunk on its
        // own, so each is sealed on its own (its IV and tag add 28 bytes).
        val chunks = splitBinaryPayload(encodedFrame, MAX_BINARY_VIDEO_CHUNK_BYTES - 28).map { encryptVideoData(session.callId, it) ?: return }
        // The kind string is what the receiver's parseVideoKind reads. For 1280x720 it is
        // "video:h264:1280x720+gcm".
        val mediaMeta = "video:h264:${width}x${height}+gcm"
        when (selectedTransport) {
            KSMPVoiceTransport.WS_BINARY_V1 -> {
                // A chunk the binary channel rejects sends the whole frame again as signalled chunks.
                val delivered = chunks.indices.all { index ->
                    anonSocket.sendCallBinaryVideoMedia(
                        roomId = room?.id ?: return,
                        callId = session.callId,
                        codec = "h264",
                        width = width,
                        height = height,
                        frameId = frameId,
                        chunkIndex = index,
                        chunkTotal = chunks.size,
                        epoch = callEpoch,
                        data = chunks[index],
                    )
                }
                // all{} stops at the first rejected chunk, and the chunks already sent stay sent.
                // An empty chunk list counts as delivered, so nothing is sent at all.
                if (delivered) return
            }
            KSMPVoiceTransport.CALL_MEDIA_V1, KSMPVoiceTransport.RELAY -> Unit
        }
        // The prefix keeps relay-path ids apart from the "bin:" ids the receiver builds for binary
        // frames, so the two paths never share an assembly slot.
        val legacyFrameId = "android:$frameId"
        chunks.forEachIndexed { index, chunk ->
            sendSignalPayload(
                WhisperSignalPayload(
                    type = "mediaChunk",
                    senderUserId = room?.mySenderTag,
                    sessionId = sessionId,
                    frameId = legacyFrameId,
                    chunkIndex = index,
                    chunks = chunks.size,
                    mediaMeta = mediaMeta,
                    data = Base64.getEncoder().encodeToString(chunk),
                    callId = session.callId,
                    callEpoch = callEpoch,
                )
            )
        }
    }

    /**
     * Billing is left open here, unlike a coordinator-driven end. Cancelling the scope then stops
     * every collector, so the runtime cannot be reused afterwards.
     */
    fun release() {
        stopInternal(endBilling = false)
        scope.cancel()
    }

    /**
     * Only the paying side asks for a sponsor. The request itself is async through the billing
     * store.
     */
    fun requestSponsorBilling() {
        val session = currentSession ?: return
        if (currentBillingMode != KSMPCallBillingMode.PAYER) return
        scope.launch { billingStore.requestSponsor(session.callId) }
    }

    /**
     * Accepting a sponsor request makes this side pay. Billing is started at the negotiated rate
     * before the acceptance is reported, so the peer is never told yes without a running billing
     * session.
     */
    fun acceptSponsorBilling() {
        val session = currentSession ?: return
        if (!_state.value.incomingSponsorRequested) return
        scope.launch {
            val rate = currentNegotiatedRate(session)
            billingStore.start(session.callId, session.kind == KSMPCallKind.VIDEO, rate)
            // If billing did not start, no sponsor response is sent and the request stays pending;
            // the store's answer shows as the billing error.
            if (!billingStore.isStarted) {
                _state.value = _state.value.copy(billingError = billingStore.lastMessage ?: billingStore.lastCode)
                return@launch
            }
            val accepted = billingStore.respondSponsor(session.callId, true)
            if (accepted) {
                sponsorGraceJob?.cancel()
                sponsorGraceJob = null
                sponsorGraceEndsAtMs = null
                currentBillingMode = KSMPCallBillingMode.PAYER
                _state.value = _state.value.copy(
                    billingMode = currentBillingMode,
                    incomingSponsorRequested = false,
                    sponsorGraceEndsAtMs = null,
                    billingError = null
                )
                // If the call is still ringing, accepting sponsorship also answers it, both
                // through the coordinator and locally. If it is already active, the per-minute
                // ticks begin.
                if (session.isIncoming && _state.value.phase == KSMPVoiceRuntimePhase.INCOMING) {
                    coordinator.requestAutoAnswer(session.callId)
                    requestAutoAnswer(session.callId)
                } else if (_state.value.phase == KSMPVoiceRuntimePhase.ACTIVE) {
                    startBillingIfNeeded(session)
                }
                return@launch
            }
            // The store refused the response, so the billing just started is paused and the
            // request remains shown.
            billingStore.pause(session.callId)
        }
    }

    /**
     * The banner is cleared at once, while the refusal is sent asynchronously.
     */
    fun declineSponsorBilling() {
        val session = currentSession ?: return
        if (!_state.value.incomingSponsorRequested) return
        _state.value = _state.value.copy(incomingSponsorRequested = false)
        scope.launch {
            billingStore.respondSponsor(session.callId, false)
        }
    }

    /**
     * Only a FREE side can be asked to sponsor, and events for other call ids are ignored.
     */
    internal fun handleSponsorRequestEvent(event: KSMPCallBillingSponsorRequestEvent) {
        val session = currentSession ?: return
        if (session.callId != event.callId || currentBillingMode != KSMPCallBillingMode.FREE) return
        _state.value = _state.value.copy(incomingSponsorRequested = true)
    }

    /**
     * Only an acceptance for the current call reaches a PAYER here. The side then turns FREE:
     * ticks and the grace timer stop, and the store's running session is paused asynchronously.
     */
    internal fun handleSponsorResponseEvent(event: KSMPCallBillingSponsorResponseEvent) {
        val session = currentSession ?: return
        if (session.callId != event.callId || currentBillingMode != KSMPCallBillingMode.PAYER || !event.accept) {
            return
        }
        billingTickJob?.cancel()
        billingTickJob = null
        sponsorGraceJob?.cancel()
        sponsorGraceJob = null
        sponsorGraceEndsAtMs = null
        scope.launch {
            if (billingStore.isStarted) {
                billingStore.pause(session.callId)
            }
        }
        currentBillingMode = KSMPCallBillingMode.FREE
        _state.value = _state.value.copy(
            billingMode = currentBillingMode,
            incomingSponsorRequested = false,
            sponsorGraceEndsAtMs = null
        )
    }

    // Pauses billing and hangs up after a one-minute grace period unless a sponsor takes over.
    private fun beginSponsorGraceIfNeeded(callId: String) {
        // sponsorGraceEndsAtMs being set makes repeat calls no-ops. The deadline is also published
        // in the state for a countdown.
        if (sponsorGraceEndsAtMs != null) return
        sponsorGraceEndsAtMs = System.currentTimeMillis() + 60_000L
        _state.value = _state.value.copy(sponsorGraceEndsAtMs = sponsorGraceEndsAtMs)
        scope.launch {
            if (billingStore.isStarted) {
                billingStore.pause(callId)
            }
        }
        sponsorGraceJob?.cancel()
        sponsorGraceJob = scope.launch {
            delay(60_000L)
            // The hang-up happens only if the same call is current, still paying, and no sponsor
            // cleared the deadline during the minute.
            if (currentSession?.callId == callId &&
                currentBillingMode == KSMPCallBillingMode.PAYER &&
                sponsorGraceEndsAtMs != null
            ) {
                sponsorGraceEndsAtMs = null
                _state.value = _state.value.copy(sponsorGraceEndsAtMs = null)
                coordinator.hangup("billing_timeout")
            }
        }
    }

    // Per-minute codec rate by profile kind, combined with the rate of the selected crypto mode.
    private fun currentNegotiatedRate(session: KSMPCallSession): WhisperCallRate {
        // Example: an opus48 profile gives codec rate 3, which is paired with whatever per-minute
        // rate the settings assign to the selected crypto mode. Unknown or missing kinds cost 1.
        val codecRate = when (normalizedProfileKind(selectedProfile)) {
            "opus48u" -> 5
            "opus48" -> 3
            "pcm16" -> 10
            else -> 1
        }
        val cryptoRate = callSettingsStore.resolveCryptoRatePerMinute(selectedCryptoMode)
        return WhisperCallRate(codecRate, cryptoRate)
    }

    /**
     * Order matters here. The old call is torn down first, the room and keys are built, the state
     * is replaced, and only then is the room joined and the hello sent, so early replies find the
     * new room and keys in place.
     */
    private fun startSession(userId: Int, session: KSMPCallSession) {
        stopInternal(endBilling = false)
        val callRoom = makeRoom(session)
        AppLog.d(
            "WhisperCallAndroid",
            "startSession callId=${session.callId} source=${session.source.name} kind=${session.kind.name} incoming=${session.isIncoming} room=${session.roomId}"
        )
        AppLog.d(
            "WhisperCallAndroid",
            "startSession roomState callId=${session.callId} room=${callRoom.id} secretHash=${shortHash(callRoom.secret)} authHash=${shortHash(callRoom.authToken)} senderTag=${shortTag(callRoom.mySenderTag)}"
        )
        currentSession = session
        // The caller pays by default, and the callee starts free until it sponsors.
        currentBillingMode = if (session.isIncoming) KSMPCallBillingMode.FREE else KSMPCallBillingMode.PAYER
        sponsorGraceEndsAtMs = null
        room = callRoom
        signalV2Session = WhisperSignalV2Session(callRoom.id, callRoom.mySenderTag)

        didSendHello = false
        didReceiveHello = false
        peerReady = false
        peerAccepted = false
        peerInvited = false
        didSendAccept = false
        didSendReady = false
        pendingIncomingAccept = false
        pendingActivate = false
        voiceKeyReadyLocal = false
        voiceKeyReadyRemote = false
        videoKeyReadyLocal = false
        videoKeyReadyRemote = false
        didAnswerCallKeyHello = false
        rootKey = null

        // A fresh session id and fresh X25519 keys for every call mean a hello from an earlier
        // call cannot produce this call's root key.
        sessionId = UUID.randomUUID().toString()
        lastHelloSentAtMs = 0L
        lastReadySentAtMs = 0L
        lastVoiceKeyReadySentAtMs = 0L
        lastVideoKeyReadySentAtMs = 0L
        localRatchetKey = X25519PrivateKeyParameters(secureRandom)
        localReceiverKey = X25519PrivateKeyParameters(secureRandom)

        offeredTransport = null
        selectedTransport = KSMPVoiceTransport.RELAY
        selectedCryptoMode = callSettingsStore.callCryptoMode
        selectedProfile = callSettingsStore.resolveVoiceCodecProfile()
        logProfileState("startSession.resolveVoiceCodecProfile", selectedProfile, "callId=${session.callId}")
        // The PCM mode comes from settings for the resolved kind. An unparseable or missing value
        // leaves it null, which later counts as echo-cancelled.
        selectedPcmMode = callSettingsStore.resolveCallPcmModeForKind(selectedProfile.kind)
            ?.let(::parsePcmMode)
        localSendKey = null
        peerSendKey = null
        callEpoch = 0
        sendCounter = 0
        videoSendCounter = 0
        // The map is cleared under its own lock, because a Default collector may still be adding
        // chunks from the previous call.
        synchronized(videoAssemblies) { videoAssemblies.clear() }
        // If a surface is already bound, the decoder is reattached so remote video can render as
        // soon as frames arrive.
        remoteVideoSurface?.let { surface ->
            if (videoDecoder == null) {
                videoDecoder = WhisperH264SurfaceDecoder {
                    _state.value = _state.value.copy(remoteVideoFirstFrameRendered = true)
                }
            }
            videoDecoder?.attachSurface(surface)
        }
        val previousDecoderState = _state.value
        _state.value = previousDecoderState.copy(
            decoderBackend = null,
            decoderInitialized = null,
            remoteVideoFirstFrameRendered = false
        )

        // The state is replaced outright. Fields not listed take the KSMPVoiceRuntimeState
        // defaults, so mute, speaker, errors and billing banners do not carry over from a previous
        // call.
        _state.value = KSMPVoiceRuntimeState(
            callId = session.callId,
            phase = if (session.isIncoming) KSMPVoiceRuntimePhase.INCOMING else KSMPVoiceRuntimePhase.OUTGOING,
            transport = selectedTransport.raw,
            billingMode = currentBillingMode,
            remoteVideoFirstFrameRendered = false
        )
        // rootKey was just cleared, so this resets the verification code and emoji to empty until
        // a hello arrives.
        updateCallVerificationState()

        anonSocket.connect()
        anonSocket.join(callRoom.id, callRoom.authToken)
        // Only incoming anonymous calls can have an offer that arrived before the session existed.
        if (session.source == KSMPCallSource.WHISPER_ANON && session.isIncoming) {
            applyPendingIncomingWhisperOffer(session)
        }
        scope.launch {
            billingStore.prefetchBalanceIfPossible()
        }

        // The first hello is forced, and the retry loop repeats it every second until the peer's
        // hello is verified.
        sendHello(force = true)
        scheduleHelloRetry()

        if (session.isIncoming) {
            // Incoming calls are only accepted here when an auto-answer was requested for this call.
            val shouldAutoAnswer = pendingAutoAnswerCallId == session.callId || coordinator.consumeAutoAnswer(session.callId)
            // Without an auto-answer the callee waits for the user, and the phase stays INCOMING.
            if (!shouldAutoAnswer) return
            pendingAutoAnswerCallId = null
            requestIncomingAccept()
        } else {
            if (session.kind == KSMPCallKind.VIDEO) {
                sendVideoInvite()
            } else {
                sendVoiceInvite()
            }
            // The caller re-sends its invite every 700 ms, up to 12 times, until the peer accepts.
            startInviteRetry()
        }
    }

    /**
     * Releases everything tied to the current call in dependency order: the room and relay first,
     * then audio, codecs and jobs, then keys and state. currentSession is nulled first so loops
     * checking it stop on their next pass.
     */
    private fun stopInternal(endBilling: Boolean) {
        val session = currentSession
        currentSession = null
        // A null session passes an empty call id, so the binary relay for the room is still
        // stopped.
        room?.let { anonSocket.stopCallBinaryRelay(it.id, session?.callId.orEmpty()) }
        room?.let { anonSocket.leave(it.id) }
        room = null
        signalV2Session = null

        voiceStream?.release()
        voiceStream = null
        voiceStreamSampleRate = null
        voiceStreamFrameDurationMs = null
        // The codecs are released under codecLock, because a Default thread may be mid-encode or
        // mid-decode with them.
        synchronized(codecLock) {
            voiceCodec?.release()
            voiceCodec = null
            voiceDecodeCodec?.release()
            voiceDecodeCodec = null
            voiceDecodeCodecKind = null
        }
        videoDecoder?.attachSurface(null)

        helloRetryJob?.cancel(); helloRetryJob = null
        readyRetryJob?.cancel(); readyRetryJob = null
        inviteRetryJob?.cancel(); inviteRetryJob = null
        acceptRetryJob?.cancel(); acceptRetryJob = null
        voiceKeyReadyRetryJob?.cancel(); voiceKeyReadyRetryJob = null
        billingTickJob?.cancel(); billingTickJob = null
        sponsorGraceJob?.cancel(); sponsorGraceJob = null
        // Only the paying side closes the billing session.
        if (endBilling && session != null && currentBillingMode == KSMPCallBillingMode.PAYER) {
            scope.launch { billingStore.end(session.callId) }
        }

        offeredTransport = null
        selectedPcmMode = null
        pendingIncomingAccept = false
        pendingActivate = false
        didSendAccept = false
        // After a paying call has been closed, the mode returns to the PAYER default for the next
        // session.
        currentBillingMode = KSMPCallBillingMode.PAYER
        sponsorGraceEndsAtMs = null
        voiceKeyReadyLocal = false
        voiceKeyReadyRemote = false
        videoKeyReadyLocal = false
        videoKeyReadyRemote = false
        didAnswerCallKeyHello = false
        rootKey = null
        localSendKey = null
        peerSendKey = null
        sendCounter = 0
        videoSendCounter = 0
        synchronized(videoAssemblies) { videoAssemblies.clear() }
        // currentSession is now null, so the following call clears the verification fields.
        _state.value = KSMPVoiceRuntimeState()
        updateCallVerificationState()
    }

    private fun applyPendingIncomingWhisperOffer(session: KSMPCallSession) {
        // The offer is removed even when its kind does not match the session, so a stale offer is
        // never applied later.
        val offer = pendingIncomingWhisperOffers.remove(session.callId) ?: return
        if (offer.kind != session.kind) return
        AppLog.d(
            "WhisperCallAndroid",
            "applyPendingIncomingWhisperOffer callId=${session.callId} kind=${session.kind.name} transport=${offer.callTransport ?: "relay"} mediaKind=${offer.mediaKind ?: "-"}"
        )
        peerInvited = true
        // An offered media kind locks the voice profile, which also releases codecs and, if the
        // sample rate or frame length changes, the voice stream.
        offer.mediaKind?.let { resolveVoiceCodecKind(it)?.let(::lockVoiceProfile) }
        offeredTransport = parseTransport(offer.callTransport)
        offer.callCryptoMode?.let { parseCryptoMode(it)?.let { mode -> selectedCryptoMode = mode } }
        if (session.kind == KSMPCallKind.VOICE) {
            offer.callPcmMode?.let { parsePcmMode(it)?.let { mode -> selectedPcmMode = mode } }
        }
    }

    /**
     * The user accepted or an auto-answer fired. The accept is sent now and retried every 250 ms.
     * Media starts at once if the handshake is complete; otherwise the phase shows CONNECTING and
     * a hello is forced to move the handshake along.
     */
    private fun requestIncomingAccept() {
        val session = currentSession ?: return
        if (!session.isIncoming) return
        AppLog.d(
            "WhisperCallAndroid",
            "requestIncomingAccept callId=${session.callId} kind=${session.kind.name} peerInvited=$peerInvited didReceiveHello=$didReceiveHello"
        )
        pendingIncomingAccept = true
        if (!didSendAccept) {
            didSendAccept = true
        }
        if (session.kind == KSMPCallKind.VIDEO) {
            videoProfile = currentVideoProfile()
            sendVideoAccept()
        } else {
            sendVoiceAccept()
        }
        startAcceptRetry()
        pendingActivate = true
        // pendingActivate is set first, so maybeActivate sees it and the callee's activation can
        // start either here or later from the hello or ready handlers.
        if (isReadyForMedia()) {
            maybeActivate()
        } else {
            _state.value = _state.value.copy(
                phase = KSMPVoiceRuntimePhase.CONNECTING
            )
            sendHello(force = true)
        }
    }

    /**
     * Envelopes are checked in cheap-to-expensive order: room, own sender, channel and type,
     * counter, and only then decryption. A mismatch at any step returns without touching state.
     */
    internal fun handleRelayEnvelope(envelope: AnonRelayEnvelope) {
        val activeRoom = room ?: return
        val incomingRoomId = nonBlankOrNull(envelope.roomId) ?: return
        val channel = nonBlankOrNull(envelope.channel)
        val type = nonBlankOrNull(envelope.type)
        val sender = nonBlankOrNull(envelope.sender)
        if (!sameValue(incomingRoomId, activeRoom.id)) {
            if (sameValue(channel, "relay") && sameValue(type, "data")) {
                AppLog.d(
                    "WhisperCallAndroid",
                    "drop relay room_mismatch active=${activeRoom.id} incoming=$incomingRoomId sender=${shortTag(sender)} mine=${shortTag(activeRoom.mySenderTag)} callId=${currentSession?.callId ?: "-"}"
                )
            }
            return
        }
        // The relay echoes our own sends, and they are dropped by sender tag.
        if (sameValue(sender, activeRoom.mySenderTag)) return
        if (!sameValue(channel, "relay") || !sameValue(type, "data")) {
            if (envelope.payload != null) {
                AppLog.d(
                    "WhisperCallAndroid",
                    "drop relay channel_or_type room=${activeRoom.id} channel=${channel ?: "-"} type=${type ?: "-"} sender=${shortTag(sender)} callId=${currentSession?.callId ?: "-"}"
                )
            }
            return
        }
        // sendSignalPayload never sets a counter, so envelopes that carry one are not call
        // signalling and are dropped.
        if (envelope.counter != null) {
            AppLog.d(
                "WhisperCallAndroid",
                "drop relay has_counter room=${activeRoom.id} counter=${envelope.counter} sender=${shortTag(sender)} callId=${currentSession?.callId ?: "-"}"
            )
            return
        }
        val payload = envelope.payload ?: return
        // The signal key is re-derived from the room secret for each envelope. Any payload that
        // fails to decrypt or parse under it is logged and dropped.
        val key = WhisperSignalCrypto.deriveSignalKey(activeRoom.secret)
        val parsed = WhisperSignalCrypto.decryptPayload(payload, key)
        if (parsed == null) {
            AppLog.w(
                "WhisperCallAndroid",
                "drop relay decrypt_fail room=${activeRoom.id} authHash=${shortHash(activeRoom.authToken)} secretHash=${shortHash(activeRoom.secret)} sender=${shortTag(sender)} blobLen=${payload.length} callId=${currentSession?.callId ?: "-"}"
            )
            return
        }
        val kind = parsed.kind?.takeIf { it.isNotBlank() } ?: run {
            AppLog.w(
                "WhisperCallAndroid",
                "drop relay missing_kind callId=${currentSession?.callId ?: "-"} room=${activeRoom.id} sender=${shortTag(envelope.sender)} authHash=${shortHash(activeRoom.authToken)} secretHash=${shortHash(activeRoom.secret)}"
            )
            return
        }
        when (kind) {
            "voiceInvite" -> {
                // The invite is accepted only by the callee of the same call. The offer's media
                // kind, PCM mode, transport and crypto mode override local choices, and values
                // that cannot be parsed leave the local ones in place.
                val session = currentSession ?: return
                if (!session.isIncoming || parsed.callId != session.callId) return
                peerInvited = true
                parsed.mediaKind?.let { resolveVoiceCodecKind(it)?.let(::lockVoiceProfile) }
                parsed.callPcmMode?.let { parsePcmMode(it)?.let { mode -> selectedPcmMode = mode } }
                offeredTransport = parseTransport(parsed.callTransport)
                parsed.callCryptoMode?.let { parseCryptoMode(it)?.let { mode -> selectedCryptoMode = mode } }
                // If the user accepted before the invite arrived, the accept is sent now that the
                // offer is known.
                if (pendingIncomingAccept) {
                    didSendAccept = true
                    sendVoiceAccept()
                    startAcceptRetry()
                    if (isReadyForMedia()) {
                        maybeActivate()
                    } else {
                        pendingActivate = true
                        sendHello(force = true)
                    }
                }
            }

            "voiceAccept" -> {
                // Only the caller of the same call processes an accept. It stops invite retries
                // and takes the callee's media kind, PCM mode and crypto mode. selectedTransport
                // comes from negotiateTransport on the callee's answer rather than from the
                // caller's own offer.
                val session = currentSession ?: return
                if (session.isIncoming || parsed.callId != session.callId) return
                peerAccepted = true
                inviteRetryJob?.cancel()
                inviteRetryJob = null
                parsed.mediaKind?.let { resolveVoiceCodecKind(it)?.let(::lockVoiceProfile) }
                parsed.callPcmMode?.let { parsePcmMode(it)?.let { mode -> selectedPcmMode = mode } }
                selectedTransport = negotiateTransport(parsed.callTransport)
                parsed.callCryptoMode?.let { parseCryptoMode(it)?.let { mode -> selectedCryptoMode = mode } }
                // The phase goes straight to ACTIVE when the handshake already finished; otherwise
                // it shows CONNECTING and pendingActivate waits for the hello or ready.
                _state.value = _state.value.copy(
                    phase = if (isReadyForMedia()) KSMPVoiceRuntimePhase.ACTIVE else KSMPVoiceRuntimePhase.CONNECTING,
                    transportRaw = selectedTransport.raw,
                    activatedAtMs = if (isReadyForMedia()) System.currentTimeMillis() else null
                )
                if (isReadyForMedia()) {
                    maybeActivate()
                } else {
                    pendingActivate = true
                    sendHello(force = true)
                }
            }

            "voiceDecline", "voiceEnd" -> {
                // Decline and end from the peer both end the call through the coordinator. The
                // callId is not compared here.
                coordinator.endCall()
            }

            "voiceKeyReady" -> {
                // The peer confirmed its voice keys, which stops the key-ready retry loop.
                val session = currentSession ?: return
                if (parsed.callId != session.callId) return
                voiceKeyReadyRemote = true
                _state.value = _state.value.copy(voiceKeyReady = true)
                voiceKeyReadyRetryJob?.cancel()
                voiceKeyReadyRetryJob = null
            }

            "videoInvite" -> {
                // The video invite follows the voice-invite path, except that it does not read a
                // PCM mode and it requires a video session.
                val session = currentSession ?: return
                if (!session.isIncoming || session.kind != KSMPCallKind.VIDEO) return
                if (parsed.callId != session.callId) return
                peerInvited = true
                parsed.mediaKind?.let { resolveVoiceCodecKind(it)?.let(::lockVoiceProfile) }
                offeredTransport = parseTransport(parsed.callTransport)
                parsed.callCryptoMode?.let { parseCryptoMode(it)?.let { mode -> selectedCryptoMode = mode } }
                if (pendingIncomingAccept) {
                    didSendAccept = true
                    sendVideoAccept()
                    startAcceptRetry()
                    if (isReadyForMedia()) {
                        maybeActivate()
                    } else {
                        pendingActivate = true
                        sendHello(force = true)
                    }
                }
            }

            "videoAccept" -> {
                // The video accept mirrors voiceAccept, except that it reads no PCM mode and only
                // a video session takes it.
                val session = currentSession ?: return
                if (session.isIncoming || session.kind != KSMPCallKind.VIDEO) return
                if (parsed.callId != session.callId) return
                peerAccepted = true
                inviteRetryJob?.cancel()
                inviteRetryJob = null
                parsed.mediaKind?.let { resolveVoiceCodecKind(it)?.let(::lockVoiceProfile) }
                selectedTransport = negotiateTransport(parsed.callTransport)
                parsed.callCryptoMode?.let { parseCryptoMode(it)?.let { mode -> selectedCryptoMode = mode } }
                _state.value = _state.value.copy(
                    phase = if (isReadyForMedia()) KSMPVoiceRuntimePhase.ACTIVE else KSMPVoiceRuntimePhase.CONNECTING,
                    transportRaw = selectedTransport.raw,
                    activatedAtMs = if (isReadyForMedia()) System.currentTimeMillis() else null
                )
                if (isReadyForMedia()) {
                    maybeActivate()
                } else {
                    pendingActivate = true
                    sendHello(force = true)
                }
            }

            "videoDecline", "videoEnd" -> {
                coordinator.endCall()
            }

            "videoKeyReady" -> {
                // The video key-ready has no retry loop to stop. Instead, each outgoing frame
                // re-sends it until this flag is set.
                val session = currentSession ?: return
                if (parsed.callId != session.callId) return
                videoKeyReadyRemote = true
                _state.value = _state.value.copy(videoKeyReady = true)
            }

            "callKeyHello" -> {
                val session = currentSession ?: return
                if (parsed.callId != session.callId) return
                // Answers the first key hello of the call with our own, so both sides can exchange
                // key material whichever one starts; the peer's answer to ours is not answered
                // again, or the two would echo each other for the whole call.
                if (didAnswerCallKeyHello) return
                didAnswerCallKeyHello = true
                sendCallKeyHello()
            }

            "voiceFrame" -> {
                // This is voice over the relay transport. Data that is not valid Base64 is dropped
                // silently before decryption.
                val callId = parsed.callId ?: return
                val mediaData = parsed.mediaData ?: return
                val encodedBytes = runCatching {
                    Base64.getDecoder().decode(mediaData)
                }.getOrNull() ?: return
                handleEncryptedVoiceFrame(callId, parsed.mediaKind, parsed.callEpoch, encodedBytes)
            }

            "hello" -> handleHelloPayload(parsed)

            "ready" -> {
                // The peer's ready answers with our own, at most once per 450 ms. The caller also
                // re-sends its invite, so a callee that joined late still receives it.
                peerReady = true
                _state.value = _state.value.copy(peerReady = true)
                sendReadyIfNeeded()
                // Unless we are the callee, (re)send the invite matching the call kind.
                if (!(currentSession?.isIncoming ?: false)) {
                    if (currentSession?.kind == KSMPCallKind.VIDEO) {
                        sendVideoInvite()
                    } else {
                        sendVoiceInvite()
                    }
                }
                maybeActivate()
            }

            "mediaChunk" -> {
                // These are relay video chunks. Each chunk is decrypted on its own before
                // assembly, and the sender's callId is preferred over the local one for key
                // derivation.
                val session = currentSession ?: return
                if (session.kind != KSMPCallKind.VIDEO) return
                val mediaId = parsed.mediaId ?: return
                val mediaIndex = parsed.mediaIndex ?: return
                val mediaTotal = parsed.mediaTotal ?: return
                val mediaKind = parsed.mediaKind ?: return
                if (!mediaKind.startsWith("video:")) return
                val mediaData = parsed.mediaData ?: return
                val encodedBytes = runCatching {
                    Base64.getDecoder().decode(mediaData)
                }.getOrNull() ?: return
                val decrypted = decryptVideoData(
                    parsed.callId ?: session.callId,
                    mediaKind,
                    parsed.callEpoch,
                    encodedBytes
                ) ?: return
                handleIncomingVideoChunk(mediaId, mediaIndex, mediaTotal, mediaKind, decrypted)
            }
        }
    }

    /**
     * The peer's hello must carry a ratchet key, identity key and signature, and verifyHello must
     * bind them to this room; otherwise nothing changes. On success the root key, session id and
     * verification code are set, and the hello, ready and activation steps are retried.
     */
    private fun handleHelloPayload(payload: WhisperSignalPayload) {
        val currentRoom = room ?: return
        val myUserId = currentUserId ?: return
        val session = currentSession
        val peerLocalRatchet = payload.publicKey?.let { encoded ->
            runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
        }
        if (peerLocalRatchet == null || payload.identityKey == null || payload.identitySig == null) {
            return
        }
        val verifiedPublic = WhisperSignalCrypto.verifyHello(
            peerLocalRatchet,
            currentRoom.id,
            payload.identityKey,
            payload.identitySig,
        ) ?: return

        // A failed agreement leaves rootKey null, and sendReadyIfNeeded and isReadyForMedia then
        // keep the handshake waiting.
        rootKey = deriveRootKey(peerLocalRatchet)
        updateCallVerificationState()
        didReceiveHello = true
        if (session != null) {
            AppLog.d(
                "WhisperCallAndroid",
                "handleHelloPayload callId=${session.callId} kind=${session.kind.name} incoming=${session.isIncoming}",
            )
        }

        val localRatchetPublic = localRatchetKey.generatePublicKey().encoded
        // The session id is recomputed from both ratchet public keys, so both sides arrive at a
        // shared value after each verified hello.
        sessionId = WhisperSignalCrypto.deriveSessionId(localRatchetPublic, peerLocalRatchet)
        val myIdentityPublic = WhisperSignalCrypto.loadOrCreateIdentityPrivateKey(appContext, myUserId)
            .generatePublicKey()
            .encoded
        WhisperSignalCrypto.computeSasDisplay(
            pubA = myIdentityPublic,
            pubB = verifiedPublic,
            roomId = currentRoom.id,
        )
        // If we never sent a hello, this forces one. Otherwise a non-forced call returns at once,
        // so a peer's repeated hellos do not trigger repeated replies.
        sendHello(force = !didSendHello)
        sendReadyIfNeeded()
        maybeActivate()
    }

    /**
     * A non-forced send happens at most once per call. A forced send is skipped if the last hello
     * went out less than 200 ms ago. Example: forced sends at t=0 and t=150 send once, and a
     * forced send at t=250 sends again.
     */
    private fun sendHello(force: Boolean = false) {
        val currentRoom = room ?: return
        val myUserId = currentUserId ?: return
        val session = currentSession
        if (!force && didSendHello) return
        val now = System.currentTimeMillis()
        if (force && now - lastHelloSentAtMs < HELLO_MIN_REPEAT_MS) return
        if (session != null) {
            AppLog.d(
                "WhisperCallAndroid",
                "sendHello callId=${session.callId} kind=${session.kind.name} force=$force",
            )
        }
        val localRatchetPublic = localRatchetKey.generatePublicKey().encoded
        // If signing fails, nothing is sent and didSendHello stays false, so the retry loop tries
        // again.
        val (identityPublic, identitySig) = WhisperSignalCrypto.signHello(
            context = appContext,
            userId = myUserId,
            ratchetPublicKey = localRatchetPublic,
            roomId = currentRoom.id,
        ) ?: return
        sendSignalPayload(
            WhisperSignalPayload(
                type = "hello",
                publicKey = Base64.getEncoder().encodeToString(localRatchetKey.generatePublicKey().encoded),
                identityKey = identityPublic,
                identitySig = identitySig,
                senderTag = currentRoom.mySenderTag,
                sessionId = sessionId,
                msgId = WhisperSignalCrypto.newMessageId(),
                signalBundle = signalV2Session?.bundlePayloadForHello(),
                signalBundleVersion = 2,
                keyEventSupportedVersions = listOf(2),
            ),
        )
        didSendHello = true
        lastHelloSentAtMs = now
        sendReadyIfNeeded()
    }

    /**
     * A ready is sent only once the root key exists and the peer's hello has been seen. It stops
     * after both sides are ready and is throttled to one per 450 ms. Each send restarts the ready
     * retry loop.
     */
    private fun sendReadyIfNeeded() {
        if (currentSession == null || rootKey == null) return
        if (!didReceiveHello) return
        if (peerReady && didSendReady) return
        val now = System.currentTimeMillis()
        if (now - lastReadySentAtMs < READY_MIN_REPEAT_MS) return
        sendSignalPayload(
            WhisperSignalPayload(
                type = "ready",
                senderTag = room?.mySenderTag,
                sessionId = sessionId,
                msgId = WhisperSignalCrypto.newMessageId(),
            ),
        )
        didSendReady = true
        lastReadySentAtMs = now
        scheduleReadyRetry()
    }

    private fun sendVoiceInvite() {
        val session = currentSession
        if (session == null || session.isIncoming) return
        // The caller commits to its offered transport at once. Media sent before the accept uses
        // it, and voiceAccept's negotiation may replace it. Each invite retry re-resolves and
        // re-warms the binary relay.
        val offeredTransport = resolveOfferTransport()
        selectedTransport = offeredTransport
        logProfileState(
            reason = "sendVoiceInvite.before",
            profile = selectedProfile,
            extra = "callId=${session.callId} transport=${offeredTransport.raw}",
        )
        // Without a usable profile kind the call goes to ERROR and no invite is sent.
        val voiceProfileRaw = profileKindOrNull(selectedProfile)
        if (voiceProfileRaw == null) {
            _state.value = _state.value.copy(
                phase = KSMPVoiceRuntimePhase.ERROR,
                errorMessage = "voice_profile_invalid",
            )
            return
        }
        val wireProfileKind = voiceProfileRaw.lowercase(Locale.ROOT)
        AppLog.d(
            "WhisperCallAndroid",
            "sendVoiceInvite callId=${session.callId} transport=${offeredTransport.raw} route=${session.voiceStartMode.toWireValue()} pcm=${callSettingsStore.resolveCallPcmModeForKind(voiceProfileRaw) ?: "-"} kind=$voiceProfileRaw",
        )
        // The invite carries profile kind, crypto mode, transport, PCM mode, voice quality and
        // start route, which the callee applies through handleRelayEnvelope or
        // applyPendingIncomingWhisperOffer.
        sendSignalPayload(
            WhisperSignalPayload(
                type = "voiceInvite",
                profileKind = voiceProfileRaw,
                senderTag = room?.mySenderTag,
                sessionId = sessionId,
                callId = session.callId,
                cryptoMode = selectedCryptoMode.toWireValue(),
                transport = offeredTransport.raw,
                wsBinaryPcmVersion = if (
                    offeredTransport == KSMPVoiceTransport.WS_BINARY_V1 &&
                    wireProfileKind == "pcm16"
                ) wsBinaryPcmBundleSupported else null,
                pcmMode = callSettingsStore.resolveCallPcmModeForKind(voiceProfileRaw),
                voiceQuality = callSettingsStore.voiceQuality.toWireValue(voiceProfileRaw),
                startMode = session.voiceStartMode.toWireValue(),
            ),
        )
        _state.value = _state.value.copy(transport = offeredTransport.raw)
    }

    /**
     * The transport is negotiated from what the caller offered, with null treated as no offer. The
     * callee switches its own selectedTransport before answering.
     */
    private fun sendVoiceAccept() {
        val session = currentSession ?: return
        val negotiatedTransport = negotiateTransport(offeredTransport?.raw)
        selectedTransport = negotiatedTransport
        logProfileState(
            reason = "sendVoiceAccept.before",
            profile = selectedProfile,
            extra = "callId=${session.callId} transport=${negotiatedTransport.raw}",
        )
        val voiceProfileRaw = profileKindOrNull(selectedProfile)
        if (voiceProfileRaw == null) {
            _state.value = _state.value.copy(
                phase = KSMPVoiceRuntimePhase.ERROR,
                errorMessage = "voice_profile_invalid",
            )
            return
        }
        val wireProfileKind = voiceProfileRaw.lowercase(Locale.ROOT)
        AppLog.d(
            "WhisperCallAndroid",
            "sendVoiceAccept callId=${session.callId} transport=${negotiatedTransport.raw}",
        )
        // Each accept, including every retry, is preceded by an echo message with a fresh msgId.
        sendSignalPayload(
            WhisperSignalPayload(
                type = "echo",
                senderTag = room?.mySenderTag,
                sessionId = sessionId,
                callId = session.callId,
                msgId = WhisperSignalCrypto.newMessageId(),
            ),
        )
        sendSignalPayload(
            WhisperSignalPayload(
                type = "voiceAccept",
                profileKind = voiceProfileRaw,
                senderTag = room?.mySenderTag,
                sessionId = sessionId,
                callId = session.callId,
                cryptoMode = selectedCryptoMode.toWireValue(),
                transport = negotiatedTransport.raw,
                wsBinaryPcmVersion = if (
                    negotiatedTransport == KSMPVoiceTransport.WS_BINARY_V1 &&
                    wireProfileKind == "pcm16"
                ) wsBinaryPcmBundleSupported else null,
                pcmMode = callSettingsStore.resolveCallPcmModeForKind(voiceProfileRaw),
                voiceQuality = callSettingsStore.voiceQuality.toWireValue(voiceProfileRaw),
                startMode = session.voiceStartMode.toWireValue(),
            ),
        )
        _state.value = _state.value.copy(transport = negotiatedTransport.raw)
    }

    /**
     * The video invite resolves the transport the same way as voice. videoProfile is refreshed
     * from settings so capture can use it.
     */
    private fun sendVideoInvite() {
        val session = currentSession
        if (session == null || session.isIncoming) return
        val offeredTransport = resolveOfferTransport()
        selectedTransport = offeredTransport
        videoProfile = currentVideoProfile()
        AppLog.d(
            "WhisperCallAndroid",
            "sendVideoInvite callId=${session.callId} transport=${offeredTransport.raw} route=${session.voiceStartMode.toWireValue()}",
        )
        sendSignalPayload(
            WhisperSignalPayload(
                type = "videoInvite",
                profileKind = selectedProfile.kind,
                senderTag = room?.mySenderTag,
                sessionId = sessionId,
                callId = session.callId,
                cryptoMode = selectedCryptoMode.toWireValue(),
                transport = offeredTransport.raw,
                voiceQuality = callSettingsStore.voiceQuality.toWireValue(selectedProfile.kind),
                startMode = session.voiceStartMode.toWireValue(),
            ),
        )
        _state.value = _state.value.copy(transport = offeredTransport.raw)
    }

    /**
     * The video accept negotiates from the caller's offer, where only WS_BINARY_V1 survives for
     * video and anything else becomes RELAY.
     */
    private fun sendVideoAccept() {
        val session = currentSession ?: return
        val negotiatedTransport = negotiateTransport(offeredTransport?.raw)
        selectedTransport = negotiatedTransport
        AppLog.d(
            "WhisperCallAndroid",
            "sendVideoAccept callId=${session.callId} transport=${negotiatedTransport.raw}",
        )
        sendSignalPayload(
            WhisperSignalPayload(
                type = "echo",
                senderTag = room?.mySenderTag,
                sessionId = sessionId,
                callId = session.callId,
                msgId = WhisperSignalCrypto.newMessageId(),
            ),
        )
        sendSignalPayload(
            WhisperSignalPayload(
                type = "videoAccept",
                profileKind = selectedProfile.kind,
                senderTag = room?.mySenderTag,
                sessionId = sessionId,
                callId = session.callId,
                cryptoMode = selectedCryptoMode.toWireValue(),
                transport = negotiatedTransport.raw,
                voiceQuality = callSettingsStore.voiceQuality.toWireValue(selectedProfile.kind),
                startMode = session.voiceStartMode.toWireValue(),
            ),
        )
        _state.value = _state.value.copy(transport = negotiatedTransport.raw)
    }

    /**
     * Rate-limited to one send per 700 ms. A faster call is simply skipped and not rescheduled.
     */
    private fun sendVoiceKeyReady() {
        val session = currentSession ?: return
        val now = System.currentTimeMillis()
        if (now - lastVoiceKeyReadySentAtMs < VOICE_KEY_READY_MIN_REPEAT_MS) return
        sendSignalPayload(
            WhisperSignalPayload(
                type = "voiceKeyReady",
                senderTag = room?.mySenderTag,
                sessionId = sessionId,
                callId = session.callId,
                msgId = WhisperSignalCrypto.newMessageId(),
            ),
        )
        lastVoiceKeyReadySentAtMs = now
    }

    /**
     * Runs only while local keys exist and the peer has not confirmed. The loop exits once the
     * call changes, the session ends, or the peer's voiceKeyReady arrives.
     */
    private fun startVoiceKeyReadyRetryIfNeeded() {
        if (!voiceKeyReadyLocal || voiceKeyReadyRemote) return
        val session = currentSession ?: return
        val callId = session.callId
        val existing = voiceKeyReadyRetryJob
        if (existing != null && existing.isActive) return
        // Resend until the peer confirms or the call changes.
        voiceKeyReadyRetryJob = scope.launch {
            while (true) {
                val activeSession = currentSession ?: break
                if (activeSession.callId != callId) break
                if (!voiceKeyReadyLocal || voiceKeyReadyRemote) break
                sendVoiceKeyReady()
                delay(VOICE_KEY_READY_RETRY_MS)
            }
        }
    }

    /**
     * This uses the same 700 ms throttle as the voice variant. Its callers are the first video
     * activation and each outgoing video frame.
     */
    private fun sendVideoKeyReady() {
        val currentSession = currentSession ?: return
        val current = System.currentTimeMillis()
        if ((current - lastVideoKeyReadySentAtMs) < VIDEO_KEY_READY_INTERVAL_MS) return
        sendSignalPayload(
            WhisperSignalPayload(
                kind = "videoKeyReady",
                toSenderId = room?.mySenderTag,
                fromSenderId = sessionId,
                messageId = WhisperSignalCrypto.newMessageId(),
                callId = currentSession.callId,
            )
        )
        lastVideoKeyReadySentAtMs = current
    }

    /**
     * Sends the public half of the per-call receiver key with the current epoch. It is sent on
     * first activation and once in reply to the peer's first key hello.
     */
    private fun sendCallKeyHello() {
        val currentSession = currentSession ?: return
        sendSignalPayload(
            WhisperSignalPayload(
                kind = "callKeyHello",
                toSenderId = room?.mySenderTag,
                fromSenderId = sessionId,
                callId = currentSession.callId,
                callEpoch = callEpoch,
                callKeyPublicKeyBase64 = Base64.getEncoder().encodeToString(
                    localReceiverKey.generatePublicKey().encoded
                )
            )
        )
    }

    /**
     * Every signalling message takes this path. It is sealed with the room-derived signal key and
     * relayed with the auth token as the secret. A missing room or a failed encryption drops the
     * message silently.
     */
    private fun sendSignalPayload(payload: WhisperSignalPayload) {
        val activeRoom = room ?: return
        val signalKey = WhisperSignalCrypto.deriveSignalKey(activeRoom.secret)
        val encrypted = WhisperSignalCrypto.encryptPayload(payload, signalKey) ?: return
        currentSession?.let { session ->
            AppLog.d(
                "WhisperCallAndroid",
                "sendSignalPayload kind=${payload.kind} callId=${session.callId} incoming=${session.isIncoming} room=${activeRoom.id}"
            )
        }
        anonSocket.sendRelay(
            roomId = activeRoom.id,
            secret = activeRoom.authToken,
            envelope = AnonRelayEnvelope(
                roomId = activeRoom.id,
                channel = "relay",
                type = "data",
                sender = activeRoom.mySenderTag,
                payload = encrypted,
            )
        )
    }

    /**
     * The frame bytes are copied so later changes to the socket's array cannot reach the queued
     * frame. tryEmit never blocks the collector, and under load the oldest queued frame is
     * dropped.
     */
    private fun handleIncomingCallFrame(frame: AnonCallMediaFrame) {
        incomingVoiceFrames.tryEmit(
            PendingIncomingVoiceFrame(
                callId = frame.callId,
                kind = frame.kind,
                epoch = frame.epoch,
                data = frame.data.copyOf(),
            )
        )
    }

    /**
     * Frames for another call id are dropped. The first-frame log fires for every frame until the
     * peer's voiceKeyReady arrives.
     */
    internal fun handleIncomingVoiceFrame(frame: PendingIncomingVoiceFrame) {
        val currentSession = currentSession ?: return
        val activeRoom = room ?: return
        if (frame.callId != currentSession.callId) return
        if (activeRoom.id.isBlank()) return
        if (!voiceKeyReadyRemote) {
            AppLog.d(
                "WhisperCallAndroid",
                "incomingVoiceFrame first frame callId=${currentSession.callId} epoch=${frame.epoch ?: -1} kind=${frame.kind ?: "-"}"
            )
        }
        handleEncryptedVoiceFrame(
            callId = frame.callId,
            kind = frame.kind,
            epoch = frame.epoch,
            data = frame.data,
        )
    }

    /**
     * The kind string decides both decryption and decoding. Example: "opus48+gcm" must contain
     * +gcm to decrypt and then normalises to "opus48" for the Opus path. Unknown kinds are
     * decrypted and then discarded.
     */
    private fun handleEncryptedVoiceFrame(callId: String, kind: String?, epoch: Int?, data: ByteArray) {
        val normalizedKind = normalizeKind(kind) ?: return
        val decoded = decryptVoiceData(
            callId = callId,
            data = data,
            payloadCrypto = kind,
            payloadEpoch = epoch,
        ) ?: return
        // A pcm16 frame locks the local profile to pcm16 as well, and its decrypted bytes go
        // straight to playback.
        if (normalizedKind == "pcm16") {
            lockVoiceProfile("pcm16")
            voiceStream?.handleFrame(decoded)
            return
        }
        if (!normalizedKind.startsWith("opus")) return
        // The decoder follows the sender's kind, not the local profile, so each side can decode
        // whatever the peer encodes.
        val decodeCodec = ensureDecodeCodecForKind(normalizedKind) ?: return
        // The decode codec is only used under codecLock, the lock its release uses, and only while
        // it is still the current one. A null decode result drops the frame.
        val pcm = synchronized(codecLock) {
            if (voiceDecodeCodec !== decodeCodec) null else decodeCodec.decode(decoded)
        } ?: return
        voiceStream?.handleFrame(pcm)
    }

    /**
     * Binary video frames must match both the room and the call. Each one is decrypted on its own
     * as a single chunk of a larger frame.
     */
    internal fun handleIncomingVideoBinaryFrame(frame: AnonCallVideoBinaryFrame) {
        val currentSession = currentSession ?: return
        val activeRoom = room ?: return
        if (currentSession.kind != KSMPCallKind.VIDEO) return
        if (frame.roomId != activeRoom.id || frame.callId != currentSession.callId) return
        if (!videoKeyReadyRemote) {
            AppLog.d(
                "WhisperCallAndroid",
                "incomingVideoBinaryFrame first frame callId=${currentSession.callId} codec=${frame.codec} ${frame.width}x${frame.height}"
            )
        }
        // The kind is rebuilt in the relay format so one parser serves both paths. Example: codec
        // h264 at 640x360 gives "video:h264:640x360+gcm".
        val mediaKind = "video:${frame.codec}:${frame.width}x${frame.height}+gcm"
        val decoded = decryptVideoData(
            callId = frame.callId,
            kind = mediaKind,
            epoch = frame.epoch,
            data = frame.data,
        ) ?: return
        handleIncomingVideoChunk(
            mediaId = "bin:${frame.frameId}",
            index = frame.chunkIndex,
            total = frame.chunkTotal,
            mediaKind = mediaKind,
            payloadData = decoded,
        )
    }

    /**
     * Collects decrypted chunks until a frame is complete, then decodes it on the bound surface
     * and publishes the frame size. Chunks may arrive in any order.
     */
    private fun handleIncomingVideoChunk(
        mediaId: String,
        index: Int,
        total: Int,
        mediaKind: String,
        payloadData: ByteArray,
    ) {
        // Out-of-range indexes are dropped. With total 3, indexes 0, 1 and 2 are accepted, and a
        // total of 0 or less accepts nothing.
        if (index !in 0 until total) return
        // The kind is parsed before any storage, so a chunk with an unreadable size never creates
        // an assembly.
        val parsedKind = parseVideoKind(mediaKind) ?: return
        val current = System.currentTimeMillis()
        val assembly = synchronized(videoAssemblies) {
            // An assembly is reused only if total and kind match and both its creation and last
            // update are within 5 s; otherwise a new one replaces it and the stale chunks are
            // lost. Example: chunk 0 at t=0 and chunk 1 at t=6000 start over with chunk 1 alone.
            val entry = videoAssemblies[mediaId]?.takeIf {
                it.total == total &&
                    it.kind == mediaKind &&
                    current - it.lastUpdatedAtMs <= 5000L &&
                    current - it.createdAtMs <= 5000L
            } ?: VideoAssembly(total = total, kind = mediaKind)
            entry.lastUpdatedAtMs = current
            entry.chunks[index] = payloadData
            // The map is trimmed to the 20 most recently updated entries before the current one is
            // stored. The current entry was just updated, so an existing one survives the trim.
            if (videoAssemblies.size > 20) {
                videoAssemblies.entries
                    .sortedBy { it.value.lastUpdatedAtMs }
                    .take(videoAssemblies.size - 20)
                    .map { it.key }
                    .forEach { videoAssemblies.remove(it) }
            }
            videoAssemblies[mediaId] = entry
            // An incomplete frame returns from the whole method here. A complete one is removed
            // from the map and assembled outside the lock.
            if (entry.chunks.size != entry.total) return
            videoAssemblies.remove(mediaId)
            entry
        }
        val combined = assembly.build()
        if (combined.isEmpty()) return
        // Without a decoder (no surface ever bound), the assembled frame is discarded and
        // remoteVideoReady stays false.
        val decoder = videoDecoder ?: return
        decoder.decode(
            annexBFrame = combined,
            width = parsedKind.width,
            height = parsedKind.height,
        )
        _state.value = _state.value.copy(
            remoteVideoReady = true,
            remoteVideoWidth = parsedKind.width,
            remoteVideoHeight = parsedKind.height,
        )
    }

    /**
     * Central activation gate. The callee needs its own acceptance (pendingActivate), the peer's
     * invite and a complete handshake. The caller needs the peer's accept and a complete
     * handshake. A caller that has the accept but not the handshake keeps pendingActivate set for
     * later.
     */
    private fun maybeActivate() {
        val currentSession = currentSession ?: return
        val mediaReady = isReadyForMedia()
        AppLog.d(
            "WhisperCallAndroid",
            "maybeActivate callId=${currentSession.callId} incoming=${currentSession.isIncoming} kind=${currentSession.kind.name} ready=$mediaReady peerInvited=$peerInvited peerAccepted=$peerAccepted didReceiveHello=$didReceiveHello peerReady=$peerReady"
        )
        if (currentSession.isIncoming) {
            if (!pendingActivate || !peerInvited || !mediaReady) return
            // Activation consumes the pending flags and stops the accept retries.
            pendingIncomingAccept = false
            pendingActivate = false
            acceptRetryJob?.cancel()
            acceptRetryJob = null
            if (currentSession.kind == KSMPCallKind.VIDEO) {
                activateVideoPath()
            } else {
                activateVoicePath()
            }
            return
        }
        if (peerAccepted && mediaReady) {
            pendingActivate = false
            if (currentSession.kind == KSMPCallKind.VIDEO) {
                activateVideoPath()
            } else {
                activateVoicePath()
            }
            return
        }
        if (peerAccepted) {
            pendingActivate = true
        }
    }

    /**
     * The directional keys are derived first, the first activation announces them, and then the
     * voice stream starts. A stream start failure leaves the call in ERROR, and a successful one
     * begins billing for the paying side.
     */
    private fun activateVoicePath() {
        val currentSession = currentSession ?: return
        AppLog.d(
            "WhisperCallAndroid",
            "activateVoicePath callId=${currentSession.callId} kind=${currentSession.kind.name} transport=${selectedTransport.raw}"
        )
        logProfileState("activateVoicePath.before", selectedProfile, "callId=${currentSession.callId}")
        ensureDirectionalKeys(currentSession.callId)
        // Key announcements happen once per call: a voiceKeyReady with its retry loop, plus a
        // callKeyHello for the peer.
        if (!voiceKeyReadyLocal) {
            voiceKeyReadyLocal = true
            sendVoiceKeyReady()
            startVoiceKeyReadyRetryIfNeeded()
            sendCallKeyHello()
        }
        // If the phase is already ACTIVE with a stream, the keys above are ensured and nothing
        // else changes.
        if (_state.value.phase == KSMPVoiceRuntimePhase.ACTIVE && voiceStream != null) return
        val profile = selectedProfile
        val profileKind = profileKindOrNull(profile) ?: run {
            _state.value = _state.value.copy(
                phase = KSMPVoiceRuntimePhase.ERROR,
                errorText = "voice_profile_invalid",
            )
            return
        }
        // `?: return` applies only to the codec branch. PCM16 needs no encoder, and if Opus
        // creation fails, activation stops without changing the phase.
        val decodeCodec = if (isPcm16Kind(profileKind)) null else ensureCodecForKind(profileKind) ?: return
        val started = ensureVoiceStreamForProfile(decodeCodec, profile).start()
        if (!started) {
            _state.value = _state.value.copy(
                phase = KSMPVoiceRuntimePhase.ERROR,
                errorText = "audio_input_unavailable",
            )
            return
        }
        // connectedAtMs keeps its first value, so reactivation does not reset the call timer.
        _state.value = _state.value.copy(
            phase = KSMPVoiceRuntimePhase.ACTIVE,
            transportText = selectedTransport.raw,
            peerReady = peerReady,
            voiceKeyReady = voiceKeyReadyRemote,
            connectedAtMs = _state.value.connectedAtMs ?: System.currentTimeMillis(),
            errorText = null,
        )
        startBillingIfNeeded(currentSession)
    }

    /**
     * Like the voice path, but this also announces video keys. There is no early return for an
     * already active call, so repeated calls re-run the stream and billing setup.
     */
    private fun activateVideoPath() {
        val currentSession = currentSession ?: return
        logProfileState("activateVideoPath.before", selectedProfile, "callId=${currentSession.callId}")
        ensureDirectionalKeys(currentSession.callId)
        if (!voiceKeyReadyLocal) {
            voiceKeyReadyLocal = true
            sendVoiceKeyReady()
            startVoiceKeyReadyRetryIfNeeded()
            sendCallKeyHello()
        }
        if (!videoKeyReadyLocal) {
            videoKeyReadyLocal = true
            sendVideoKeyReady()
        }
        val profile = selectedProfile
        val profileKind = profileKindOrNull(profile) ?: run {
            _state.value = _state.value.copy(
                phase = KSMPVoiceRuntimePhase.ERROR,
                errorText = "voice_profile_invalid",
            )
            return
        }
        val decodeCodec = if (isPcm16Kind(profileKind)) null else ensureCodecForKind(profileKind) ?: return
        val started = ensureVoiceStreamForProfile(decodeCodec, profile).start()
        if (!started) {
            _state.value = _state.value.copy(
                phase = KSMPVoiceRuntimePhase.ERROR,
                connectedAtMs = null,
                errorText = "audio_input_unavailable",
            )
            return
        }
        _state.value = _state.value.copy(
            phase = KSMPVoiceRuntimePhase.ACTIVE,
            transportText = selectedTransport.raw,
            peerReady = peerReady,
            voiceKeyReady = voiceKeyReadyRemote,
            videoKeyReady = videoKeyReadyRemote,
            connectedAtMs = _state.value.connectedAtMs ?: System.currentTimeMillis(),
            errorText = null,
        )
        startBillingIfNeeded(currentSession)
    }

    /**
     * Converts little-endian PCM bytes to samples for the main send path.
     */
    private fun sendCapturedVoiceFrame(codec: WhisperOpusCodec, profile: VoiceCodecProfile, pcm: ByteArray) {
        sendCapturedVoiceFrame(codec, profile, toShortArrayLittleEndian(pcm))
    }

    /**
     * Queues a copy of captured PCM for sending, tagged with the current call id.
     */
    private fun enqueueOutgoingVoiceFrame(pcm: ShortArray) {
        val callId = currentSession?.callId ?: return
        // Captured frames are queued rather than sent on the capture thread. A backlog beyond 8
        // frames drops the oldest ones.
        outgoingVoiceFrames.tryEmit(
            PendingOutgoingVoiceFrame(
                callId = callId,
                pcm = pcm.copyOf()
            )
        )
    }

    /**
     * Encodes, encrypts and sends a captured frame over the selected transport.
     */
    private fun sendCapturedVoiceFrame(
        codec: WhisperOpusCodec?,
        profile: VoiceCodecProfile,
        pcm: ShortArray
    ) {
        val session = currentSession ?: return
        val sessionCallId = nonBlankOrNull(session.callId)
        if (sessionCallId == null) {
            AppLog.w(TAG, "drop outgoing voice frame: missing session callId in sender")
            return
        }
        // Nothing is sent before the call is ACTIVE with local keys. Capture can run earlier, and
        // those frames are silently discarded.
        if (_state.value.phase != KSMPVoiceRuntimePhase.ACTIVE || !voiceKeyReadyLocal) return
        val kind = profileKindOrNull(profile)
        if (kind == null) {
            AppLog.e(TAG, "drop outgoing voice frame: invalid voice profile kind")
            return
        }

        val encoded = if (isPcm16Kind(kind)) {
            // PCM16 mode: raw little-endian samples, no codec.
            toByteArrayLittleEndian(pcm)
        } else {
            val activeCodec = codec ?: return
            // Encode under codecLock; codecs are released and replaced under the same lock.
            synchronized(codecLock) {
                activeCodec.encode(pcm)
            } ?: return
        }

        // No local send key means the frame is dropped. Each successful call advances sendCounter.
        val encryptedData = encryptVoiceData(sessionCallId, encoded) ?: return

        // The transport chosen in negotiation decides the path: binary websocket media, the
        // call-media channel with the auth token, or Base64 inside an encrypted relay signal. All
        // three carry the same sealed bytes.
        when (selectedTransport) {
            KSMPVoiceTransport.WS_BINARY_V1 -> {
                val roomId = room?.id ?: return
                anonSocket.sendCallBinaryMedia(roomId, sessionCallId, kind, callEpoch, encryptedData)
            }
            KSMPVoiceTransport.CALL_MEDIA_V1 -> {
                val roomId = room?.id ?: return
                val authToken = room?.authToken ?: return
                anonSocket.sendCallMedia(
                    roomId = roomId,
                    secret = authToken,
                    callId = sessionCallId,
                    kind = "$kind+gcm",
                    epoch = callEpoch,
                    data = encryptedData,
                )
            }
            KSMPVoiceTransport.RELAY -> {
                sendSignalPayload(
                    WhisperSignalPayload(
                        type = "voiceFrame",
                        codec = "$kind+gcm",
                        frameB64 = Base64.getEncoder().encodeToString(encryptedData),
                        senderTag = room?.mySenderTag,
                        sessionId = sessionId,
                        callId = sessionCallId,
                        epoch = callEpoch
                    )
                )
            }
        }
    }

    /**
     * Sends a queued outgoing frame if it belongs to the current session's call, using the
     * codec for the selected profile.
     */
    internal fun processOutgoingVoiceFrame(frame: PendingOutgoingVoiceFrame) {
        val session = currentSession ?: return
        val sessionCallId = nonBlankOrNull(session.callId)
        if (sessionCallId == null) {
            AppLog.w(TAG, "drop outgoing voice frame: missing session callId")
            return
        }
        val frameCallId = nonBlankOrNull(frame.callId)
        if (frameCallId == null) {
            AppLog.w(TAG, "drop outgoing voice frame: missing frame callId")
            return
        }
        // Frames captured during a previous call are dropped once the call id changes.
        if (!sameValue(sessionCallId, frameCallId)) {
            return
        }
        val profile = selectedProfile
        logProfileState(
            reason = "processOutgoingVoiceFrame.before",
            profile = profile,
            extra = "sessionCallId=$sessionCallId frameCallId=$frameCallId"
        )
        val kind = profileKindOrNull(profile) ?: run {
            AppLog.e(TAG, "drop outgoing voice frame: selectedProfile.kind invalid")
            return
        }

        val codec = if (isPcm16Kind(kind)) {
            null // PCM16 needs no codec.
        } else {
            // ensureCodecForKind reuses the current encoder when the kind is unchanged, and
            // otherwise replaces it under codecLock.
            ensureCodecForKind(kind) ?: return
        }

        sendCapturedVoiceFrame(codec, profile, frame.pcm)
    }

    /**
     * Video uses its own counter and a "|video" nonce prefix, so voice and video nonces under the
     * same send key never collide. Example: counter 258 gives iv[10]=1 and iv[11]=2, with bytes 4
     * through 9 zero.
     */
    private fun encryptVideoData(callId: String, encoded: ByteArray): ByteArray? {
        val sendKey = localSendKey ?: return null
        val counter = videoSendCounter
        videoSendCounter += 1L
        val videoNonce = videoNoncePrefix()
        val iv = ByteArray(12)
        // Nonce: 4 prefix bytes followed by the big-endian frame counter.
        videoNonce.copyInto(iv, 0, 0, 4)
        iv[4] = (counter ushr 56 and 0xFFL).toByte()
        iv[5] = (counter ushr 48 and 0xFFL).toByte()
        iv[6] = (counter ushr 40 and 0xFFL).toByte()
        iv[7] = (counter ushr 32 and 0xFFL).toByte()
        iv[8] = (counter ushr 24 and 0xFFL).toByte()
        iv[9] = (counter ushr 16 and 0xFFL).toByte()
        iv[10] = (counter ushr 8 and 0xFFL).toByte()
        iv[11] = (counter and 0xFFL).toByte()
        // In per-packet mode each chunk gets its own derived key. In the other modes localSendKey
        // is used directly.
        val key = deriveFrameKey(sendKey, callId, callEpoch, counter)
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, iv)
            )
            // The output is the 12-byte IV followed by the ciphertext and its 16-byte tag, so it
            // is 28 bytes longer than the input. Any cipher error returns null.
            iv + cipher.doFinal(encoded)
        }.getOrNull()
    }

    /**
     * Payloads without +gcm, or no longer than the nonce, are refused. Once peerSendKey exists it
     * is the only key tried, at the frame's epoch or the local one; before that, the fallback peer
     * key at epoch 0 is used.
     */
    private fun decryptVideoData(
        callId: String,
        kind: String?,
        epoch: Int?,
        data: ByteArray
    ): ByteArray? {
        if (kind?.contains("+gcm") != true) return null
        if (data.size <= 12) return null
        val candidates = mutableListOf<Pair<ByteArray, Int>>()
        peerSendKey?.let { candidates += it to (epoch ?: callEpoch) }
        deriveFallbackPeerKey(callId)?.let {
            if (peerSendKey == null) candidates += it to 0
        }
        candidates.forEach { (baseKey, keyEpoch) ->
            openCallData(callId, baseKey, keyEpoch, data)?.let { return it }
        }
        return null
    }

    /**
     * Returns an encoder for the kind and makes that kind the selected profile as a side effect.
     * pcm16 releases both codecs and returns null. A matching kind reuses the existing encoder;
     * any other kind replaces it under codecLock.
     */
    private fun ensureCodecForKind(kind: String): WhisperOpusCodec? {
        AppLog.d(
            TAG,
            "ensureCodecForKind kind=$kind selectedBefore=${profileSummary(selectedProfile)}"
        )
        val requested = VoiceCodecProfiles.fromKind(kind)
        if (isPcm16Kind(requested.kind)) {
            synchronized(codecLock) {
                voiceCodec?.release()
                voiceCodec = null
                voiceDecodeCodec?.release()
                voiceDecodeCodec = null
                voiceDecodeCodecKind = null
            }
            selectedProfile = requested
            logProfileState(
                reason = "ensureCodecForKind.setPcm16",
                profile = requested
            )
            return null
        }
        val existing = voiceCodec
        if (existing != null && sameValue(profileKindOrNull(selectedProfile), profileKindOrNull(requested))) {
            return existing
        }
        return synchronized(codecLock) {
            voiceCodec?.release()
            selectedProfile = requested
            logProfileState(
                reason = "ensureCodecForKind.setCodec",
                profile = requested
            )
            WhisperOpusCodec.create(requested).also { created ->
                voiceCodec = created
            }
        }
    }

    /**
     * The decoder is tracked apart from the encoder by its own kind, so the peer may send a
     * different Opus kind than we encode. A kind change releases the old decoder before creating
     * the new one.
     */
    private fun ensureDecodeCodecForKind(kind: String): WhisperOpusCodec? {
        val requested = VoiceCodecProfiles.fromKind(kind)
        if (isPcm16Kind(requested.kind)) {
            synchronized(codecLock) {
                voiceDecodeCodec?.release()
                voiceDecodeCodec = null
                voiceDecodeCodecKind = null
            }
            return null
        }
        return synchronized(codecLock) {
            val existing = voiceDecodeCodec
            if (existing == null || voiceDecodeCodecKind != requested.kind) {
                existing?.release()
                WhisperOpusCodec.create(requested).also {
                    voiceDecodeCodec = it
                    voiceDecodeCodecKind = requested.kind
                }
            } else {
                existing
            }
        }
    }

    /**
     * Adopts a profile dictated by the peer or by incoming frames. An identical kind, rate, frame
     * length and bitrate is a no-op; otherwise both codecs are released so the next use recreates
     * them.
     */
    private fun lockVoiceProfile(kind: String) {
        AppLog.d(
            TAG,
            "lockVoiceProfile requested kind=$kind selectedBefore=${profileSummary(selectedProfile)}"
        )
        val requested = VoiceCodecProfiles.fromKind(kind)
        if (
            sameValue(profileKindOrNull(selectedProfile), profileKindOrNull(requested)) &&
            selectedProfile.sampleRate == requested.sampleRate &&
            selectedProfile.frameDurationMs == requested.frameDurationMs &&
            selectedProfile.bitrate == requested.bitrate
        ) {
            return
        }
        selectedProfile = requested
        logProfileState(
            reason = "lockVoiceProfile.set",
            profile = requested
        )
        synchronized(codecLock) {
            voiceCodec?.release()
            voiceCodec = null
            voiceDecodeCodec?.release()
            voiceDecodeCodec = null
            voiceDecodeCodecKind = null
        }
        // Drop the voice stream if its sample rate or frame duration no longer matches.
        if (voiceStream != null &&
            (voiceStreamSampleRate != requested.sampleRate ||
                    voiceStreamFrameDurationMs != requested.frameDurationMs)
        ) {
            // Frame-size changes need a new stream, which activation or
            // ensureVoiceStreamForProfile builds later.
            voiceStream?.release()
            voiceStream = null
            voiceStreamSampleRate = null
            voiceStreamFrameDurationMs = null
        }
    }

    /**
     * Reuses the stream when sample rate and frame length match, and otherwise releases it and
     * builds a new one. Either way the current mute and speaker state and the frame callback are
     * applied, so toggles made earlier take effect.
     */
    private fun ensureVoiceStreamForProfile(
        codec: WhisperOpusCodec?,
        profile: VoiceCodecProfile
    ): WhisperVoiceStream {
        val existing = voiceStream
        if (existing != null &&
            voiceStreamSampleRate == profile.sampleRate &&
            voiceStreamFrameDurationMs == profile.frameDurationMs
        ) {
            existing.setMuted(_state.value.isMicMuted)
            existing.setSpeakerEnabled(_state.value.isSpeakerEnabled)
            // The callback is rebound on reuse, so frames always reach this instance's queue.
            existing.onPcmFrame = this::enqueueOutgoingVoiceFrame
            return existing
        }
        voiceStream?.release()
        // Raw capture only for PCM16 with the RAW lossless mode; everything else uses voice chat processing.
        val mode = if (profile.kind.lowercase() != "pcm16") {
            WhisperVoiceStream.ProcessingMode.VOICE_CHAT
        } else if (selectedPcmMode == WhisperCallSettingsStore.PcmLosslessMode.RAW) {
            WhisperVoiceStream.ProcessingMode.RAW_PCM
        } else {
            WhisperVoiceStream.ProcessingMode.VOICE_CHAT
        }
        return WhisperVoiceStream(
            context = appContext,
            sampleRate = profile.sampleRate,
            frameDurationMs = profile.frameDurationMs,
            processingMode = mode
        ).apply {
            // Losing the microphone mid-call puts the call into ERROR through the state.
            onInputUnavailable = {
                _state.value = _state.value.copy(
                    phase = KSMPVoiceRuntimePhase.ERROR,
                    selectedCodec = null,
                    errorReason = "audio_input_unavailable"
                )
            }
            onPcmFrame = this@KSMPVoiceCallRuntime::enqueueOutgoingVoiceFrame
            setMuted(_state.value.isMicMuted)
            setSpeakerEnabled(_state.value.isSpeakerEnabled)
        }.also { created ->
            voiceStream = created
            voiceStreamSampleRate = profile.sampleRate
            voiceStreamFrameDurationMs = profile.frameDurationMs
        }
    }

    /**
     * Media may start only after the hello exchange (rootKey, didReceiveHello) and the peer's
     * ready have both been seen; an invite or accept alone is not enough.
     */
    private fun isReadyForMedia(): Boolean = rootKey != null && didReceiveHello && peerReady

    /**
     * Both directions derive from one call key. The caller sends with "init" and the callee with
     * "resp", so the caller's localSendKey equals the callee's peerSendKey. Nothing happens until
     * a root key exists. Epoch and counter restart at 0 with the new keys.
     */
    internal fun ensureDirectionalKeys(callId: String) {
        if (localSendKey != null && peerSendKey != null) return
        val seed = deriveCallKey(callId, "key") ?: return
        // With no session the side counts as incoming.
        val isIncoming = currentSession?.isIncoming ?: true
        localSendKey = deriveDirectionalKey(seed, callId, if (isIncoming) "resp" else "init")
        peerSendKey = deriveDirectionalKey(seed, callId, if (isIncoming) "init" else "resp")
        callEpoch = 0
        sendCounter = 0L
    }

    /**
     * An X25519 agreement between our ratchet key and the peer's public key is fed to HKDF with an
     * empty info. A malformed peer key or any agreement error yields null.
     */
    private fun deriveRootKey(peerPublicKeyBytes: ByteArray): ByteArray? {
        val shared = ByteArray(32)
        return runCatching {
            val agreement = X25519Agreement()
            agreement.init(localRatchetKey)
            agreement.calculateAgreement(
                X25519PublicKeyParameters(peerPublicKeyBytes, 0),
                shared,
                0,
            )
            hkdf(shared, "exampleapp.whisper.root".toByteArray(Charsets.UTF_8), ByteArray(0))
        }.getOrNull()
    }

    /** 由根密钥按 callId 与 label 派生通话密钥；根密钥未就绪时返回 null。 */
    private fun deriveCallKey(callId: String, label: String): ByteArray? {
        // This returns null while rootKey is unset. Otherwise the call id and label go into the
        // HKDF info, so each call and purpose gets a separate 32-byte key.
        val key = rootKey ?: return null
        return hkdf(key, "melrarix.whisper.call.salt".toByteArray(Charsets.UTF_8),
            "melrarix.whisper.call.$callId.$label".toByteArray(Charsets.UTF_8))
    }

    /** 通话安全码：由通话密钥的摘要生成校验码与 emoji；无通话或空闲时清空。 */
    private fun updateCallVerificationState() {
        // The code appears only while a call is current, not IDLE, and has a root key. Both peers
        // derive the same key and therefore show the same code and emoji.
        val callId = currentSession?.callId?.takeIf { _state.value.phase != KSMPVoiceRuntimePhase.IDLE }
        val key = callId?.let { deriveCallKey(it, "key") }
        if (key == null) {
            _state.value = _state.value.copy(verificationCode = "", verificationDisplayCode = "", verificationEmoji = emptyList())
            return
        }
        // SHA-256 摘要映射为 28 个字符的校验码。
        val digest = MessageDigest.getInstance("SHA-256").digest(key + "melrarix.whisper.call.verify.v1".toByteArray(Charsets.UTF_8))
        // The digest is 32 bytes long, so the 28-character code uses its first 28 bytes.
        val code = formatVerificationCode(digest)
        _state.value = _state.value.copy(verificationCode = code, verificationDisplayCode = displayVerificationCode(code), verificationEmoji = verificationEmoji(digest))
    }

    /**
     * The alphabet has 32 symbols, so each byte's value mod 32 is its low five bits. The 28
     * characters are grouped by four into seven dash-separated groups, for example "ABCD-EFGH-…"
     * with 34 characters in total.
     */
    private fun formatVerificationCode(digest: ByteArray): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray()
        val builder = StringBuilder()
        for (byte in digest) {
            if (builder.length >= 28) break
            builder.append(alphabet[((byte.toInt() and 0xff) % alphabet.size)])
        }
        return builder.toString().chunked(4).joinToString("-")
    }

    /**
     * The display form keeps the first 20 code characters in five groups of four. Example:
     * "ABCD-EFGH-JKLM-NPQR-STUV-WXYZ-2345" shows as "ABCD-EFGH-JKLM-NPQR-STUV".
     */
    private fun displayVerificationCode(fullCode: String): String {
        val compact = fullCode.replace("-", "").take(20)
        return compact.chunked(4).joinToString("-")
    }

    /** 通话安全码的 emoji 列表。
     *
     * 当前规则：
     * - 采用稳定映射表 + digest 偏移
     * - 只取前 4 个，保持紧凑展示
     */
    private fun verificationEmoji(digest: ByteArray): List<String> {
        // The palette has exactly 64 entries, so a byte mod 64 keeps its low six bits and every
        // entry is equally likely.
        val palette = listOf(
            // 动物
            "🦊", "🐼", "🐯", "🐨", "🦁", "🐸", "🐵", "🐶",
            "🐱", "🦄", "🐙", "🐬", "🦉", "🦋", "🐢", "🦜",
            // 自然
            "🌙", "⭐️", "☀️", "🌧️", "🔥", "❄️", "🌊", "🍀",
            "🌵", "🌸", "🌻", "🍓", "🍋", "🍉", "🥥", "🍯",
            // 物件
            "🎈", "🎧", "🎲", "🎯", "🎹", "🎸", "🎻", "📻",
            "📸", "💡", "🔒", "🛡️", "🧭", "⌛️", "🗝️", "📡",
            // 交通/地点
            "🚲", "🚀", "🛰️", "⛵️", "🚦", "🏔️", "🏝️", "🌋",
            // 游戏/生活
            "🏀", "⚽️", "🥁", "🎬", "🧩", "♟️", "📚", "✏️",
        )

        return digest.take(4).map { value ->
            palette[(value.toInt() and 0xff) % palette.size]
        }
    }

    /** 根密钥 + 角色方向 → 子密钥。 */
    private fun deriveDirectionalKey(baseKey: ByteArray, callId: String, role: String): ByteArray =
        hkdf(
            baseKey,
            "melrarix.whisper.call.dir.salt".toByteArray(Charsets.UTF_8),
            "melrarix.whisper.call.$callId.dir.$role".toByteArray(Charsets.UTF_8),
        )

    /** SESSION/PERIODIC 直接使用基础密钥；PER_PACKET 按 epoch 与计数器逐包派生。 */
    private fun deriveFrameKey(baseKey: ByteArray, callId: String, epoch: Int, counter: Long): ByteArray =
        when (selectedCryptoMode) {
            WhisperCallSettingsStore.CallCryptoMode.SESSION,
            WhisperCallSettingsStore.CallCryptoMode.PERIODIC -> baseKey
            // Example: epoch 0 and counter 5 give an info ending in ".e0.packet.5", so each packet
            // key is distinct and the receiver rebuilds it from the nonce counter.
            WhisperCallSettingsStore.CallCryptoMode.PER_PACKET -> hkdf(
                baseKey,
                "melrarix.whisper.call.packet.salt".toByteArray(Charsets.UTF_8),
                "melrarix.whisper.call.$callId.e$epoch.packet.$counter".toByteArray(Charsets.UTF_8),
            )
        }

    /** AES-GCM 加密通话数据。
     *
     * - Nonce：4 字节发送方前缀 + 8 字节单调计数器。
     * - 输出为 nonce + 密文；失败时返回 null。
     */
    internal fun encryptVoiceData(callId: String, encoded: ByteArray): ByteArray? {
        // Without local directional keys, nothing is encrypted and the frame is dropped by the
        // caller.
        val baseKey = localSendKey ?: return null
        val counter = sendCounter
        // 每帧自增，保证同一密钥下 nonce 不重复
        sendCounter = counter + 1

        // The prefix is the first 4 bytes of SHA-256 over the sender tag plus "|voice". The sender
        // tag is random per call, and an empty tag is used when there is no room.
        val senderNonce = callNoncePrefix()
        val nonce = ByteArray(12)
        System.arraycopy(senderNonce, 0, nonce, 0, 4)
        nonce[4] = ((counter ushr 56) and 0xFF).toByte()
        nonce[5] = ((counter ushr 48) and 0xFF).toByte()
        nonce[6] = ((counter ushr 40) and 0xFF).toByte()
        nonce[7] = ((counter ushr 32) and 0xFF).toByte()
        nonce[8] = ((counter ushr 24) and 0xFF).toByte()
        nonce[9] = ((counter ushr 16) and 0xFF).toByte()
        nonce[10] = ((counter ushr 8) and 0xFF).toByte()
        nonce[11] = (counter and 0xFF).toByte()

        val frameKey = deriveFrameKey(baseKey, callId, callEpoch, counter)
        return runCatching {
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                javax.crypto.Cipher.ENCRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(frameKey, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, nonce),
            )
            // The output is the 12-byte nonce followed by the ciphertext with its 16-byte tag. Any
            // cipher failure returns null rather than throwing.
            nonce + cipher.doFinal(encoded)
        }.getOrNull()
    }

    /**
     * 解密通话数据。
     *
     * peerSendKey 未就绪时退回由通话密钥派生的对端方向密钥（epoch 0）。
     */
    internal fun decryptVoiceData(callId: String, data: ByteArray, payloadCrypto: String?, payloadEpoch: Int?): ByteArray? {
        // payloadCrypto is the frame's kind string, such as "opus48+gcm". Frames without the +gcm
        // marker, or no longer than the 12-byte nonce, are refused before any key work.
        if (payloadCrypto == null || !payloadCrypto.contains("+gcm")) {
            return null
        }
        if (data.size <= 12) return null

        val candidates = mutableListOf<Pair<ByteArray, Int>>()
        // An epoch the frame does not carry falls back to the local callEpoch.
        peerSendKey?.let { candidates += it to (payloadEpoch ?: callEpoch) }

        val fallbackKey = deriveFallbackPeerKey(callId)
        if (fallbackKey != null && peerSendKey == null) {
            candidates += fallbackKey to 0
        }

        candidates.forEach { (key, epoch) ->
            val plain = openCallData(callId, key, epoch, data)
            if (plain != null) return plain
        }

        return null
    }

    /**
     * This yields the peer's directional key before ensureDirectionalKeys has run locally. For the
     * caller it picks "resp" and for the callee "init", the same key peerSendKey will hold later.
     */
    private fun deriveFallbackPeerKey(callId: String): ByteArray? {
        val base = deriveCallKey(callId, "key") ?: return null
        return deriveDirectionalKey(base, callId, if (currentSession?.isIncoming == false) "resp" else "init")
    }

    /**
     * The data is laid out as nonce(12) followed by ciphertext and a 16-byte tag. The counter is
     * read back from the nonce so per-packet mode derives the key the sender used. A tag mismatch
     * or any cipher error returns null.
     */
    private fun openCallData(callId: String, baseKey: ByteArray, epoch: Int, data: ByteArray): ByteArray? {
        if (data.size <= 12) return null

        val nonce = data.copyOfRange(0, 12)
        val ciphertext = data.copyOfRange(12, data.size)
        val counter = extractCounter(nonce) ?: return null
        val frameKey = deriveFrameKey(baseKey, callId, epoch, counter)
        return runCatching {
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                javax.crypto.Cipher.DECRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(frameKey, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, nonce),
            )
            cipher.doFinal(ciphertext)
        }.getOrNull()
    }

    /**
     * Bytes 4 through 11 are read as a big-endian counter. Example: bytes 00 00 00 00 00 00 01 02
     * give 258.
     */
    private fun extractCounter(nonce: ByteArray): Long? {
        if (nonce.size < 12) return null
        var value = 0L
        for (idx in 4..11) {
            value = (value shl 8) or (nonce[idx].toLong() and 0xFF)
        }
        return value
    }

    /**
     * Hashing the media type into the prefix keeps voice and video nonces apart under the same
     * key.
     */
    private fun callNoncePrefix(): ByteArray {
        val tag = room?.mySenderTag ?: ""
        // 媒体类型写进 nonce 前缀，音频与视频的 nonce 前缀互不相同
        val digest = MessageDigest.getInstance("SHA-256").digest((tag + "|voice").toByteArray(Charsets.UTF_8))
        return digest.copyOfRange(0, 4)
    }

    private fun videoNoncePrefix(): ByteArray {
        val tag = room?.mySenderTag ?: ""
        val digest = MessageDigest.getInstance("SHA-256").digest((tag + "|video").toByteArray(Charsets.UTF_8))
        return digest.copyOfRange(0, 4)
    }

    /**
     * The hello is re-sent every second until a peer hello is verified or the call ends.
     * sendHello's own 200 ms guard still applies.
     */
    private fun scheduleHelloRetry() {
        helloRetryJob?.cancel()
        helloRetryJob = scope.launch {
            while (currentSession != null && !didReceiveHello) {
                delay(1000)
                if (didReceiveHello) break
                sendHello(force = true)
            }
        }
    }

    /**
     * The ready is re-sent every 450 ms until the peer's ready arrives or the call ends.
     * sendReadyIfNeeded's conditions still apply, and each send restarts this loop.
     */
    private fun scheduleReadyRetry() {
        readyRetryJob?.cancel()
        readyRetryJob = scope.launch {
            while (currentSession != null && !peerReady) {
                delay(450)
                if (peerReady) break
                sendReadyIfNeeded()
            }
        }
    }

    /**
     * This makes 12 attempts 700 ms apart, about 8.4 seconds in total. It stops early once the
     * call changes or the peer accepts.
     */
    private fun startInviteRetry() {
        inviteRetryJob?.cancel()
        val session = currentSession ?: return
        val callId = session.callId ?: return
        inviteRetryJob = scope.launch {
            repeat(12) {
                delay(700)
                val latest = currentSession ?: return@launch
                if (latest.callId != callId || peerAccepted) return@launch
                if (latest.kind == KSMPCallKind.VIDEO) {
                    sendVideoInvite()
                } else {
                    sendVoiceInvite()
                }
            }
        }
    }

    /**
     * This makes 20 attempts 250 ms apart, about 5 seconds in total. It stops when the call
     * changes or becomes ACTIVE, and it resends only after an accept has been marked sent.
     */
    private fun startAcceptRetry() {
        acceptRetryJob?.cancel()
        val session = currentSession ?: return
        if (!session.isIncoming) return
        val callId = session.callId
        acceptRetryJob = scope.launch {
            repeat(20) {
                delay(250)
                val latest = currentSession ?: return@launch
                if (!latest.isIncoming || latest.callId != callId) return@launch
                if (_state.value.phase == KSMPVoiceRuntimePhase.ACTIVE) return@launch
                if (didSendAccept) {
                    if (latest.kind == KSMPCallKind.VIDEO) {
                        sendVideoAccept()
                    } else {
                        sendVoiceAccept()
                    }
                }
            }
        }
    }

    /**
     * Only the paying side bills. The session is started if needed, and running out of hearts
     * opens the sponsor grace. Ticks repeat while this call stays current and ACTIVE, and each
     * loop pass re-checks after the delay so a finished call is not charged again.
     */
    private fun startBillingIfNeeded(session: KSMPCallSession) {
        if (currentBillingMode != KSMPCallBillingMode.PAYER) return
        billingTickJob?.cancel()
        billingTickJob = scope.launch {
            if (!billingStore.isStarted) {
                billingStore.start(session.callId, session.kind == KSMPCallKind.VIDEO)
                if (billingStore.isOutOfHearts && currentBillingMode == KSMPCallBillingMode.PAYER) {
                    beginSponsorGraceIfNeeded(session.callId)
                }
            }
            // Tick while this call stays current and active.
            while (currentSession?.callId == session.callId && _state.value.phase == KSMPVoiceRuntimePhase.ACTIVE) {
                delay(billingTickIntervalMs())
                if (currentSession?.callId != session.callId || _state.value.phase != KSMPVoiceRuntimePhase.ACTIVE) {
                    return@launch
                }
                if (billingStore.isStarted) {
                    billingStore.tick(session.callId)
                    if (billingStore.isOutOfHearts && currentBillingMode == KSMPCallBillingMode.PAYER) {
                        beginSponsorGraceIfNeeded(session.callId)
                    }
                }
            }
        }
    }

    /**
     * The store's rate is used when positive, and otherwise the settings rate for the call kind.
     * Examples: rate 3 gives floor(20)=20, clamped to 10 s; rate 15 gives 4 s; rate 90 gives
     * floor(0.67)=0, raised to 1 s. A rate of zero or less ticks every 10 s.
     */
    private fun billingTickIntervalMs(): Long {
        val rate = billingStore.ratePerMinute.takeIf { it > 0 }
            ?: if (currentSession?.kind == KSMPCallKind.VIDEO) {
                callSettingsStore.resolveVideoRate().totalPerMinute
            } else {
                callSettingsStore.resolveVoiceRate().totalPerMinute
            }
        if (rate <= 0) return 10_000L
        // One tick per heart, clamped to 1..10 seconds.
        return min(10, max(1, floor(60.0 / rate).toInt())) * 1000L
    }

    /**
     * The caller's preference runs as follows. The reserve tunnel forces RELAY. Video takes
     * WS_BINARY_V1 only when both binary capabilities exist, and otherwise RELAY. Voice prefers
     * WS_BINARY_V1, warmed by route, then CALL_MEDIA_V1, then RELAY.
     */
    private fun resolveOfferTransport(): KSMPVoiceTransport {
        val session = currentSession ?: return KSMPVoiceTransport.RELAY
        val currentRoom = room ?: return KSMPVoiceTransport.RELAY
        val roomId = currentRoom.id ?: return KSMPVoiceTransport.RELAY
        if (anonSocket.usesReserveTunnelPath()) {
            AppLog.d(
                "WhisperCallAndroid",
                "resolveOfferTransport callId=${session.callId} reserve=true forcing=relay",
            )
            return KSMPVoiceTransport.RELAY
        }
        return if (session.kind == KSMPCallKind.VIDEO) {
            if (anonSocket.supportsVideoBinaryV1(roomId) && anonSocket.supportsWsBinaryV1(roomId)) {
                warmupBinaryRelay(session, session.voiceStartMode.toWireValue())
                KSMPVoiceTransport.WS_BINARY_V1
            } else {
                KSMPVoiceTransport.RELAY
            }
        } else if (
            session.voiceStartMode == StreamVoiceCallStartMode.FORCE_TOR &&
            anonSocket.supportsWsBinaryV1(roomId)
        ) {
            warmupBinaryRelay(session, "tor")
            KSMPVoiceTransport.WS_BINARY_V1
        } else if (anonSocket.supportsWsBinaryV1(roomId)) {
            warmupBinaryRelay(session, "direct")
            KSMPVoiceTransport.WS_BINARY_V1
        } else if (anonSocket.supportsCallMediaV1(roomId)) {
            KSMPVoiceTransport.CALL_MEDIA_V1
        } else {
            KSMPVoiceTransport.RELAY
        }
    }

    /**
     * The callee's side of negotiation. Video accepts only an offered WS_BINARY_V1 that both
     * binary capabilities support, and anything else becomes RELAY. For voice, the offered
     * transport is kept if this room supports it; otherwise the local preference from
     * resolveOfferTransport is used.
     */
    private fun negotiateTransport(peerRaw: String?): KSMPVoiceTransport {
        val session = currentSession ?: return resolveOfferTransport()
        val currentRoom = room ?: return KSMPVoiceTransport.RELAY
        val roomId = currentRoom.id ?: return KSMPVoiceTransport.RELAY
        if (anonSocket.usesReserveTunnelPath()) {
            AppLog.d(
                "WhisperCallAndroid",
                "negotiateTransport callId=${session.callId} reserve=true peer=${peerRaw ?: "relay"} forcing=relay",
            )
            return KSMPVoiceTransport.RELAY
        }
        return if (session.kind == KSMPCallKind.VIDEO) {
            when (peerRaw) {
                KSMPVoiceTransport.WS_BINARY_V1.raw -> if (anonSocket.supportsWsBinaryV1(roomId) && anonSocket.supportsVideoBinaryV1(roomId)) {
                    warmupBinaryRelay(session, session.voiceStartMode.toWireValue())
                    KSMPVoiceTransport.WS_BINARY_V1
                } else {
                    KSMPVoiceTransport.RELAY
                }
                else -> KSMPVoiceTransport.RELAY
            }
        } else {
            when (peerRaw) {
                KSMPVoiceTransport.WS_BINARY_V1.raw -> if (anonSocket.supportsWsBinaryV1(roomId)) {
                    warmupBinaryRelay(session, session.voiceStartMode.toWireValue())
                    KSMPVoiceTransport.WS_BINARY_V1
                } else {
                    resolveOfferTransport()
                }
                KSMPVoiceTransport.CALL_MEDIA_V1.raw -> if (anonSocket.supportsCallMediaV1(roomId)) {
                    KSMPVoiceTransport.CALL_MEDIA_V1
                } else {
                    resolveOfferTransport()
                }
                else -> resolveOfferTransport()
            }
        }
    }

    /**
     * The warm-up runs asynchronously and does nothing when there is no room.
     */
    private fun warmupBinaryRelay(session: KSMPCallSession, preferredRoute: String) {
        val headers: KSMPCallRoom = room ?: return
        scope.launch { anonSocket.warmupCallBinaryRelay(headers.id, session.callId, preferredRoute) }
    }

    /**
     * When the session's e2eVersion is above 0, the relay auth token is derived from room id and
     * secret; when it is null or 0, the raw secret is used. The sender tag is random for each room
     * instance.
     */
    private fun makeRoom(session: KSMPCallSession): KSMPCallRoom {
        val authToken: String =
            if (((session.e2eVersion ?: 0) > 0)) AnonRoomAuthToken.derive(session.roomId, session.roomSecret) else session.roomSecret
        return KSMPCallRoom(
            id = session.roomId,
            secret = session.roomSecret,
            authToken = authToken,
            mySenderTag = WhisperIds.randomSenderTag()
        )
    }

    /**
     * HKDF-SHA256 is used, and the output is always 32 bytes, suitable as an AES-256 key.
     */
    private fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(secret, salt, info))
        val output: ByteArray = ByteArray(32)
        hkdf.generateBytes(output, 0, output.size)
        return output
    }

    /**
     * Strips the "+gcm" marker and anything after it. Example: "video:h264:640x360+gcm" becomes
     * "video:h264:640x360". A kind without the marker comes back unchanged.
     */
    private fun normalizeKind(kind: String?): String? {
        if (kind == null) return null
        val plusGcmIndex: Int = kind.indexOf("+gcm")
        return if (plusGcmIndex >= 0) kind.substring(0, plusGcmIndex) else kind
    }

    private fun nonBlankOrNull(value: String?): String? {
        if (value.isNullOrBlank()) return null
        return value
    }

    /**
     * The check ignores case and the marker, so "PCM16+gcm" counts as pcm16.
     */
    private fun isPcm16Kind(kind: String?): Boolean {
        val normalized: String? = normalizeKind(kind)
        return normalized != null && normalized.equals("pcm16", ignoreCase = true)
    }

    /**
     * Null never equals anything, so two nulls compare as different.
     */
    private fun sameValue(lhs: String?, rhs: String?): Boolean {
        return lhs != null && rhs != null && lhs == rhs
    }

    private fun shortTag(value: String?): String {
        if (value.isNullOrBlank()) return "-"
        if (value.length <= 12) return value
        return value.take(12)
    }

    /**
     * Logs show only the first 8 hex digits of a SHA-256 over the value, so secrets and tokens can
     * be matched across log lines without being printed.
     */
    private fun shortHash(value: String?): String {
        if (value.isNullOrBlank()) return "-"
        return try {
            val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
            val raw: ByteArray = digest.digest(value.toByteArray(Charsets.UTF_8))
            raw.joinToString("") { "%02x".format(it) }.take(8)
        } catch (_: Throwable) {
            "hasherr"
        }
    }

    private fun nextVideoFrameId(): Long {
        videoFrameCounter += 1L
        return videoFrameCounter
    }

    /**
     * Empty input gives no chunks. Otherwise each chunk is at most maxChunkBytes, and only the
     * last may be shorter.
     */
    private fun splitBinaryPayload(data: ByteArray, maxChunkBytes: Int): List<ByteArray> {
        if (data.isEmpty()) return emptyList()
        if (data.size <= maxChunkBytes) return listOf(data)
        val out: MutableList<ByteArray> = ArrayList()
        var offset: Int = 0
        while (offset < data.size) {
            val end: Int = min(data.size, offset + maxChunkBytes)
            out.add(data.copyOfRange(offset, end))
            offset = end
        }
        return out
    }

    /**
     * Example: "video:h264:1280x720+gcm" normalises and matches as codec h264, width 1280 and
     * height 720. "video:640x360" has no codec group and gets jpeg. Zero or non-numeric sizes give
     * null, and the chunk is dropped.
     */
    private fun parseVideoKind(kind: String?): ParsedVideoKind? {
        val normalized: String = normalizeKind(kind) ?: return null
        // Expects "<codec>@<width>x<height>"; a blank codec falls back to jpeg.
        val match: MatchResult = VIDEO_KIND_REGEX.matchEntire(normalized) ?: return null
        val codecRaw: String = match.groupValues[1]
        val codec: String = if (codecRaw.isBlank()) "jpeg" else codecRaw
        val width: Int = match.groupValues[2].toIntOrNull() ?: return null
        val height: Int = match.groupValues[3].toIntOrNull() ?: return null
        if (width <= 0 || height <= 0) return null
        return ParsedVideoKind(codec = codec, width = width, height = height)
    }

    /**
     * Example: bytes 0x34, 0x12 give the sample 0x1234. An odd trailing byte is ignored.
     */
    private fun toShortArrayLittleEndian(bytes: ByteArray): ShortArray {
        if (bytes.isEmpty()) return ShortArray(0)
        val sampleCount: Int = bytes.size / 2
        val out: ShortArray = ShortArray(sampleCount)
        var index: Int = 0
        var sampleIndex: Int = 0
        while (index + 1 < bytes.size && sampleIndex < sampleCount) {
            val low: Int = bytes[index].toInt() and 0xff
            val high: Int = bytes[index + 1].toInt() and 0xff
            out[sampleIndex] = ((high shl 8) or low).toShort()
            index += 2
            sampleIndex += 1
        }
        return out
    }

    /**
     * Writes each sample low byte first, the inverse of toShortArrayLittleEndian.
     */
    private fun toByteArrayLittleEndian(shorts: ShortArray): ByteArray {
        val out: ByteArray = ByteArray(shorts.size * 2)
        var index: Int = 0
        shorts.forEach { sample ->
            val value: Int = sample.toInt()
            out[index] = (value and 0xff).toByte()
            out[index + 1] = ((value ushr 8) and 0xff).toByte()
            index += 2
        }
        return out
    }

    /**
     * The forced-PCM setting overrides whatever the peer named. Otherwise a known kind such as
     * "OPUS48+gcm" becomes "opus48", and null or unknown kinds keep the current profile kind.
     */
    private fun resolveVoiceCodecKind(kind: String?): String {
        val normalized: String = normalizeKind(kind) ?: return selectedProfile.kind
        val resolvedValue: String
        if (callSettingsStore.forcePcmCalls) {
            resolvedValue = "pcm16"
            AppLog.d(TAG, "resolveVoiceCodecKind forcePcm kind=$kind -> $resolvedValue")
        } else {
            val value: String = when (normalized.lowercase(java.util.Locale.ROOT)) {
                "opus16", "opus" -> normalized.lowercase(java.util.Locale.ROOT)
                "opus48" -> normalized.lowercase(java.util.Locale.ROOT)
                "opus48u" -> normalized.lowercase(java.util.Locale.ROOT)
                "pcm16" -> normalized.lowercase(java.util.Locale.ROOT)
                else -> selectedProfile.kind
            }
            resolvedValue = value
            AppLog.d(
                TAG,
                "resolveVoiceCodecKind input=$kind normalized=$normalized resolved=$resolvedValue selectedNow=${profileSummary(
                    selectedProfile)}"
            )
        }
        return resolvedValue
    }

    /**
     * Surrounding whitespace is trimmed, but the match is otherwise exact. Unknown or null input
     * gives null.
     */
    private fun parseTransport(raw: String?): KSMPVoiceTransport? {
        val normalized: String? = raw?.trim()
        return when (normalized) {
            KSMPVoiceTransport.RELAY.raw -> KSMPVoiceTransport.RELAY
            KSMPVoiceTransport.CALL_MEDIA_V1.raw -> KSMPVoiceTransport.CALL_MEDIA_V1
            KSMPVoiceTransport.WS_BINARY_V1.raw -> KSMPVoiceTransport.WS_BINARY_V1
            else -> null
        }
    }

    /**
     * The match is exact, apart from trimming. An unknown mode gives null, and callers then keep
     * the local mode.
     */
    private fun parseCryptoMode(raw: String): WhisperCallSettingsStore.CallCryptoMode? {
        return when (raw.trim()) {
            "session" -> WhisperCallSettingsStore.CallCryptoMode.SESSION
            "periodic" -> WhisperCallSettingsStore.CallCryptoMode.PERIODIC
            "perPacket" -> WhisperCallSettingsStore.CallCryptoMode.PER_PACKET
            else -> null
        }
    }

    /**
     * Several spellings map to echo-cancelled. Unknown input gives null, which leaves the current
     * mode unchanged.
     */
    private fun parsePcmMode(raw: String): WhisperCallSettingsStore.PcmLosslessMode? {
        return when (raw.trim()) {
            "raw" -> WhisperCallSettingsStore.PcmLosslessMode.RAW
            "echo_cancelled", "aec", "echoCancelled" -> WhisperCallSettingsStore.PcmLosslessMode.ECHO_CANCELLED
            else -> null
        }
    }

    private fun StreamVoiceCallStartMode.toWireValue(): String {
        return when (this) {
            StreamVoiceCallStartMode.AUTOMATIC -> "direct"
            StreamVoiceCallStartMode.FORCE_TOR -> "tor"
        }
    }

    private fun WhisperCallSettingsStore.CallCryptoMode.toWireValue(): String {
        return when (this) {
            WhisperCallSettingsStore.CallCryptoMode.SESSION -> "session"
            WhisperCallSettingsStore.CallCryptoMode.PERIODIC -> "periodic"
            WhisperCallSettingsStore.CallCryptoMode.PER_PACKET -> "perPacket"
        }
    }

    /**
     * The wire quality follows the profile kind. The stored setting matters only for opus16 and
     * opus, where ECONOMY is sent as "economy".
     */
    private fun WhisperCallSettingsStore.VoiceQuality.toWireValue(kind: String): String {
        return when (kind.lowercase(java.util.Locale.ROOT)) {
            "opus48u" -> "ultra"
            "opus48" -> "hd"
            "opus16", "opus" -> if ((this == WhisperCallSettingsStore.VoiceQuality.ECONOMY)) "economy" else "basic"
            else -> "basic"
        }
    }

    /**
     * Only true gives true; null and false both give false.
     */
    private fun Boolean?.orFalse(): Boolean {
        return this == true
    }

    /**
     * Offer fields are kept as raw wire strings and are parsed only when the offer is applied to a
     * started session.
     */
    private data class PendingIncomingWhisperOffer(
        val kind: KSMPCallKind,
        val mediaKind: String?,
        val callTransport: String?,
        val callCryptoMode: String?,
        val callPcmMode: String?
    )

    /**
     * This is the result of parseVideoKind, with both dimensions positive.
     */
    private data class ParsedVideoKind(val codec: String, val width: Int, val height: Int)
}
