package com.melrarix.app.core.calls

import android.content.Context
import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.core.whisper.WhisperSignalCrypto
import com.melrarix.app.core.whisper.WhisperSignalPayload
import com.melrarix.app.core.whisper.WhisperSignalV2Session
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

class KSMPVoiceCallRuntime(
    private val appContext: Context,
    private val callSettingsStore: WhisperCallSettingsStore,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val HELLO_MIN_REPEAT_MS = 200L
        private const val READY_MIN_REPEAT_MS = 450L
        private const val VOICE_KEY_READY_RETRY_MS = 700L
        private const val VOICE_KEY_READY_MIN_REPEAT_MS = 700L
    }

    private var currentUserId: Int? = null
    private var currentSession: KSMPCallSession? = null
    private var room: KSMPCallRoom? = null
    /**
     * One X25519 ratchet key per runtime instance. Every hello sends its public half, and the
     * session id is derived from that same public half, so replacing this key mid-call changes
     * both.
     */
    private var localRatchetKey: X25519PrivateKeyParameters = X25519PrivateKeyParameters(SecureRandom())
    private var rootKey: ByteArray? = null
    private var sessionId: String? = null
    private var signalV2Session: WhisperSignalV2Session? = null
    private var didSendHello = false
    private var didReceiveHello = false
    private var didSendReady = false
    private var peerReady = false
    private var voiceKeyReadyLocal = false
    private var voiceKeyReadyRemote = false
    private var lastHelloSentAtMs = 0L
    private var lastReadySentAtMs = 0L
    private var lastVoiceKeyReadySentAtMs = 0L
    private var voiceKeyReadyRetryJob: Job? = null
    private var offeredTransport: KSMPVoiceTransport? = null
    private var selectedTransport: KSMPVoiceTransport? = null
    private lateinit var selectedProfile: VoiceCodecProfile
    private lateinit var selectedCryptoMode: WhisperCallSettingsStore.CallCryptoMode
    /**
     * Goes out as wsBinaryPcmVersion only when the transport is WS_BINARY_V1 and the profile kind
     * is pcm16. In every other case the field is null.
     */
    private val wsBinaryPcmBundleSupported: Int = 1
    private val _state: MutableStateFlow<KSMPVoiceRuntimeState> = MutableStateFlow(KSMPVoiceRuntimeState())
    private var videoProfile: WhisperVideoProfile = WhisperVideoProfile.P360

    /**
     * Returns without logging if there is no room or user, the public key isn't valid Base64, or
     * the identity key or signature is missing. It also returns if verification fails. In each
     * case rootKey, sessionId and the flags stay unchanged.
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

        // Each verified hello overwrites rootKey, so a repeated hello re-derives it from that
        // hello's ratchet key.
        rootKey = deriveRootKey(peerLocalRatchet)
        updateCallVerificationState()
        // Set only after rootKey exists, because sendReadyIfNeeded requires both.
        didReceiveHello = true
        if (session != null) {
            AppLog.d(
                "WhisperCallAndroid",
                "handleHelloPayload callId=${session.callId} kind=${session.kind.name} incoming=${session.isIncoming}",
            )
        }

        val localRatchetPublic = localRatchetKey.generatePublicKey().encoded
        // Must run before sendHello below, because the reply hello carries sessionId. Otherwise
        // the reply would carry the previous session id, or null.
        sessionId = WhisperSignalCrypto.deriveSessionId(localRatchetPublic, peerLocalRatchet)
        val myIdentityPublic = WhisperSignalCrypto.loadOrCreateIdentityPrivateKey(appContext, myUserId)
            .generatePublicKey()
            .encoded
        WhisperSignalCrypto.computeSasDisplay(
            pubA = myIdentityPublic,
            pubB = verifiedPublic,
            roomId = currentRoom.id,
        )
        // force is true only if no hello has gone out yet. If one has, the non-forced call returns
        // at once, so a peer hello gets at most one direct reply.
        sendHello(force = !didSendHello)
        sendReadyIfNeeded()
        maybeActivate()
    }

    /**
     * A non-forced call sends at most once. A forced resend is throttled to one per
     * HELLO_MIN_REPEAT_MS (200 ms). With lastHelloSentAtMs at 0, the first forced send always
     * passes.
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
        // If signing returns null, nothing is sent and didSendHello stays false.
        val (identityPublic, identitySig) = WhisperSignalCrypto.signHello(
            context = appContext,
            myUserId = myUserId,
            ratchetPublic = localRatchetPublic,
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
        // Does nothing until a peer hello has been verified and rootKey is set.
        sendReadyIfNeeded()
    }

    /**
     * Keeps sending ready until the peer's ready has been seen and ours has been sent. Repeats are
     * throttled to one per READY_MIN_REPEAT_MS (450 ms), for example sends at 0 and 450 ms, never
     * at 300 ms.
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

    /**
     * Only the caller sends an invite. selectedProfile must be assigned first, because
     * logProfileState reads it, and reading an unset lateinit throws.
     */
    private fun sendVoiceInvite() {
        val session = currentSession
        if (session == null || session.isIncoming) return
        // This local value shadows the offeredTransport property, which this method leaves
        // unchanged.
        val offeredTransport = resolveOfferTransport()
        selectedTransport = offeredTransport
        logProfileState(
            reason = "sendVoiceInvite.before",
            profile = selectedProfile,
            extra = "callId=${session.callId} transport=${offeredTransport.raw}",
        )
        val voiceProfileRaw = profileKindOrNull(selectedProfile)
        // An unusable profile moves the state to ERROR and sends no invite.
        if (voiceProfileRaw == null) {
            _state.value = _state.value.copy(
                phase = KSMPVoiceRuntimePhase.ERROR,
                errorMessage = "voice_profile_invalid",
            )
            return
        }
        // Locale.ROOT keeps the "pcm16" comparison independent of the device locale.
        val wireProfileKind = voiceProfileRaw.lowercase(Locale.ROOT)
        AppLog.d(
            "WhisperCallAndroid",
            "sendVoiceInvite callId=${session.callId} transport=${offeredTransport.raw} route=${session.voiceStartMode.toWireValue()} pcm=${callSettingsStore.resolveCallPcmModeForKind(voiceProfileRaw) ?: "-"} kind=$voiceProfileRaw",
        )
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
     * Negotiates against the offeredTransport property. When that is null, negotiateTransport
     * receives null.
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
        // The echo always goes out before voiceAccept. Only the echo carries a msgId.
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
     * Unlike the voice invite, this never checks the profile and sends no pcmMode or
     * wsBinaryPcmVersion.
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
     * Throttled to one send per VOICE_KEY_READY_MIN_REPEAT_MS (700 ms). A direct call made shortly
     * after a retry-loop send is dropped.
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
     * Only runs while the local key is ready and the peer hasn't confirmed, and only one retry job
     * runs at a time. The captured callId stops a loop started for an earlier call.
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
                // The delay equals the throttle window (700 ms), so each pass normally gets past
                // the throttle. Cancelling the job ends the loop here.
                delay(VOICE_KEY_READY_RETRY_MS)
            }
        }
    }

}
