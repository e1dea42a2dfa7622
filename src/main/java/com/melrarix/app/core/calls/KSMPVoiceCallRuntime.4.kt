package com.melrarix.app.core.calls

import android.view.Surface
import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.core.whisper.WhisperSignalV2Session
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * Runs one call at a time; startSession always tears the previous call down first, so state never
 * carries between calls.
 */
class KSMPVoiceCallRuntime(
    private val coordinator: KSMPCallCoordinator,
    private val anonSocket: AnonSocketService,
    private val callSettingsStore: WhisperCallSettingsStore,
    private val billingStore: CallHeartsBillingStore,
    private val scope: CoroutineScope,
    private val secureRandom: SecureRandom
) {
    private val _state = MutableStateFlow(KSMPVoiceRuntimeState())
    private val pendingIncomingWhisperOffers = linkedMapOf<String, PendingIncomingWhisperOffer>()
    private var pendingAutoAnswerCallId: String? = null

    private var currentSession: KSMPCallSession? = null
    private var sessionId: String = ""
    private var callEpoch: Int = 0

    private var room: KSMPCallRoom? = null
    private var signalV2Session: WhisperSignalV2Session? = null
    private var voiceStream: WhisperVoiceStream? = null
    private var voiceCodec: WhisperOpusCodec? = null
    private var voiceDecodeCodec: WhisperOpusCodec? = null
    private var voiceDecodeCodecKind: String? = null
    private val codecLock = Any()
    private var voiceStreamSampleRate: Int? = null
    private var voiceStreamFrameDurationMs: Int? = null
    private lateinit var localRatchetKey: X25519PrivateKeyParameters
    private lateinit var localReceiverKey: X25519PrivateKeyParameters
    private var peerReady = false
    private var didSendHello = false
    private var didReceiveHello = false
    private var didSendReady = false
    private var voiceKeyReadyLocal = false
    private var voiceKeyReadyRemote = false
    private var videoKeyReadyLocal = false
    private var videoKeyReadyRemote = false
    private var peerAccepted = false
    private var peerInvited = false
    private var didSendAccept = false
    private var lastHelloSentAtMs = 0L
    private var lastReadySentAtMs = 0L
    private var lastVoiceKeyReadySentAtMs = 0L
    private var lastVideoKeyReadySentAtMs = 0L
    private var helloRetryJob: Job? = null
    private var readyRetryJob: Job? = null
    private var voiceKeyReadyRetryJob: Job? = null
    private var inviteRetryJob: Job? = null
    private var acceptRetryJob: Job? = null
    private var billingTickJob: Job? = null
    private var sponsorGraceJob: Job? = null
    private var currentBillingMode: KSMPCallBillingMode = KSMPCallBillingMode.PAYER
    private var sponsorGraceEndsAtMs: Long? = null
    private var selectedTransport: KSMPVoiceTransport = KSMPVoiceTransport.RELAY
    private var offeredTransport: KSMPVoiceTransport? = null
    private var selectedCryptoMode: WhisperCallSettingsStore.CallCryptoMode? = null
    private var selectedPcmMode: WhisperCallSettingsStore.PcmLosslessMode? = null
    private var pendingIncomingAccept = false
    private var pendingActivate = false
    private lateinit var selectedProfile: VoiceCodecProfile
    private var rootKey: ByteArray? = null
    private var localSendKey: ByteArray? = null
    private var peerSendKey: ByteArray? = null
    private var sendCounter: Long = 0
    private var videoSendCounter: Long = 0
    private var videoProfile: WhisperVideoProfile? = null
    private var remoteVideoSurface: Surface? = null
    private var videoDecoder: WhisperH264SurfaceDecoder? = null
    private val videoAssemblies = linkedMapOf<String, VideoAssembly>()

    private fun startSession(userId: Int, session: KSMPCallSession) {
        // Tears down any previous call without closing its billing, and resets state that is
        // rebuilt below.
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
        // The caller pays and the callee joins free. stopInternal reads this mode to decide
        // whether to close billing.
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
        rootKey = null

        // A fresh session id and fresh X25519 keys per call, so nothing is reused across calls.
        sessionId = UUID.randomUUID().toString()
        lastHelloSentAtMs = 0L
        lastReadySentAtMs = 0L
        lastVoiceKeyReadySentAtMs = 0L
        lastVideoKeyReadySentAtMs = 0L
        localRatchetKey = X25519PrivateKeyParameters(secureRandom)
        localReceiverKey = X25519PrivateKeyParameters(secureRandom)

        offeredTransport = null
        selectedTransport = KSMPVoiceTransport.RELAY
        // Local settings are resolved before the pending offer is applied, so an incoming offer's
        // crypto, PCM and codec values override them; reordering would let settings win.
        selectedCryptoMode = callSettingsStore.getCallCryptoMode()
        selectedProfile = callSettingsStore.resolveVoiceCodecProfile()
        logProfileState("startSession.resolveVoiceCodecProfile", selectedProfile, "callId=${session.callId}")
        selectedPcmMode = callSettingsStore.resolveCallPcmModeForKind(selectedProfile.kind)
            ?.let(::parsePcmMode)
        localSendKey = null
        peerSendKey = null
        callEpoch = 0
        sendCounter = 0
        videoSendCounter = 0
        videoAssemblies.clear()
        // The decoder is created once and kept. stopInternal only detaches its surface, so each
        // new call reattaches the surface the UI already supplied.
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

        // Replaces the whole state, so fields from the previous call never leak into this one.
        _state.value = KSMPVoiceRuntimeState(
            callId = session.callId,
            phase = if (session.isIncoming) KSMPVoiceRuntimePhase.INCOMING else KSMPVoiceRuntimePhase.OUTGOING,
            transport = selectedTransport.raw,
            billingMode = currentBillingMode,
            remoteVideoFirstFrameRendered = false
        )
        updateCallVerificationState()

        // The room is joined before the first hello so that hello has a room to reach.
        anonSocket.connect()
        anonSocket.join(callRoom.id, callRoom.authToken)
        if (session.source == KSMPCallSource.WHISPER_ANON && session.isIncoming) {
            applyPendingIncomingWhisperOffer(session)
        }
        // The balance prefetch runs asynchronously and does not delay signalling.
        scope.launch {
            billingStore.prefetchBalanceIfPossible()
        }

        // The first hello goes out immediately; later ones come from the retry job.
        sendHello(force = true)
        scheduleHelloRetry()

        if (session.isIncoming) {
            // Incoming calls are only accepted here when an auto-answer was requested for this call.
            val shouldAutoAnswer = pendingAutoAnswerCallId == session.callId || coordinator.consumeAutoAnswer(session.callId)
            // Without auto-answer the call stays INCOMING with hello retries running until the
            // user accepts.
            if (!shouldAutoAnswer) return
            pendingAutoAnswerCallId = null
            requestIncomingAccept()
        } else {
            if (session.kind == KSMPCallKind.VIDEO) {
                sendVideoInvite()
            } else {
                sendVoiceInvite()
            }
            startInviteRetry()
        }
    }

    private fun stopInternal(endBilling: Boolean) {
        // Captured before clearing so the billing end below still knows the call id.
        val session = currentSession
        currentSession = null
        // The binary relay is stopped before leaving the room, while the room id is still held.
        room?.let { anonSocket.stopCallBinaryRelay(it.id, session?.callId.orEmpty()) }
        room?.let { anonSocket.leave(it.id) }
        room = null
        signalV2Session = null

        voiceStream?.release()
        voiceStream = null
        voiceStreamSampleRate = null
        voiceStreamFrameDurationMs = null
        // Release and nulling happen together under codecLock, so any code holding the lock sees
        // either a live codec or null.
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
            // Not awaited, so teardown finishes before the billing end completes.
            scope.launch { billingStore.end(session.callId) }
        }

        offeredTransport = null
        selectedPcmMode = null
        pendingIncomingAccept = false
        pendingActivate = false
        didSendAccept = false
        currentBillingMode = KSMPCallBillingMode.PAYER
        sponsorGraceEndsAtMs = null
        voiceKeyReadyLocal = false
        voiceKeyReadyRemote = false
        videoKeyReadyLocal = false
        videoKeyReadyRemote = false
        rootKey = null
        localSendKey = null
        peerSendKey = null
        sendCounter = 0
        videoSendCounter = 0
        videoAssemblies.clear()
        _state.value = KSMPVoiceRuntimeState()
        updateCallVerificationState()
    }

    private fun applyPendingIncomingWhisperOffer(session: KSMPCallSession) {
        // The offer is removed even when its kind doesn't match, so a mismatched offer is
        // discarded.
        val offer = pendingIncomingWhisperOffers.remove(session.callId) ?: return
        if (offer.kind != session.kind) return
        AppLog.d(
            "WhisperCallAndroid",
            "applyPendingIncomingWhisperOffer callId=${session.callId} kind=${session.kind.name} transport=${offer.callTransport ?: "relay"} mediaKind=${offer.mediaKind ?: "-"}"
        )
        peerInvited = true
        // Missing or unparseable offer fields leave the locally resolved values in place.
        offer.mediaKind?.let { resolveVoiceCodecKind(it)?.let(::lockVoiceProfile) }
        offeredTransport = parseTransport(offer.callTransport)
        offer.callCryptoMode?.let { parseCryptoMode(it)?.let { mode -> selectedCryptoMode = mode } }
        // The PCM mode is only taken from the offer for voice calls.
        if (session.kind == KSMPCallKind.VOICE) {
            offer.callPcmMode?.let { parsePcmMode(it)?.let { mode -> selectedPcmMode = mode } }
        }
    }

    private fun requestIncomingAccept() {
        val session = currentSession ?: return
        if (!session.isIncoming) return
        AppLog.d(
            "WhisperCallAndroid",
            "requestIncomingAccept callId=${session.callId} kind=${session.kind.name} peerInvited=$peerInvited didReceiveHello=$didReceiveHello"
        )
        pendingIncomingAccept = true
        if (!didSendAccept) {
            // Marked before the first send; retries come from startAcceptRetry.
            didSendAccept = true
        }
        if (session.kind == KSMPCallKind.VIDEO) {
            // The video profile is fixed at accept time.
            videoProfile = currentVideoProfile()
            sendVideoAccept()
        } else {
            sendVoiceAccept()
        }
        startAcceptRetry()
        pendingActivate = true
        // If media can't start yet, pendingActivate stays set and the call shows CONNECTING. A
        // forced hello prompts the peer to finish the handshake.
        if (isReadyForMedia()) {
            maybeActivate()
        } else {
            _state.value = _state.value.copy(
                phase = KSMPVoiceRuntimePhase.CONNECTING
            )
            sendHello(force = true)
        }
    }

}
