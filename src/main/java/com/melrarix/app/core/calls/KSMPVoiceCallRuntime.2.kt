package com.melrarix.app.core.calls

import android.view.Surface
import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.core.whisper.WhisperSignalPayload
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class KSMPVoiceCallRuntime(
    private val coordinator: KSMPCallCoordinator,
    private val anonSocket: AnonSocketService,
    private val callSettingsStore: WhisperCallSettingsStore,
    private val billingStore: CallHeartsBillingStore,
    private val scope: CoroutineScope,
) {
    private val _state: MutableStateFlow<KSMPVoiceRuntimeState> = MutableStateFlow(KSMPVoiceRuntimeState())
    private val pendingIncomingWhisperOffers = LinkedHashMap<String, PendingIncomingWhisperOffer>()
    private var currentUserId: Int? = null
    private var room: KSMPCallRoom? = null
    private var sessionId: String? = null
    private var currentSession: KSMPCallSession? = null
    private var currentBillingMode: KSMPCallBillingMode? = null
    private var voiceStream: WhisperVoiceStream? = null
    private var selectedTransport: KSMPVoiceTransport = KSMPVoiceTransport.RELAY
    private var callEpoch: Int = 0
    private var selectedProfile: VoiceCodecProfile = VoiceCodecProfile()
    private var selectedPcmMode: WhisperCallSettingsStore.PcmLosslessMode? = null
    private var pendingAutoAnswerCallId: String? = null
    private var remoteVideoSurface: Surface? = null
    private var videoDecoder: WhisperH264SurfaceDecoder? = null
    private var videoKeyReadyLocal: Boolean = false
    private var videoKeyReadyRemote: Boolean = false

    fun syncSession(userId: Int, session: KSMPCallSession?) {
        currentUserId = userId
        if (session == null) {
            // A vanished session ends billing. release() stops without ending billing.
            if (currentSession != null) stopInternal(endBilling = true)
            return
        }
        if (!session.isReady) {
            // A not-yet-ready session for another call tears down the current one and ends its
            // billing first.
            if (currentSession != null && currentSession?.callId != session.callId) stopInternal(endBilling = true)
            _state.value = _state.value.copy(
                runtimeCallId = session.callId,
                phase = if (session.isIncoming) KSMPVoiceRuntimePhase.INCOMING else KSMPVoiceRuntimePhase.CONNECTING,
                remoteVideoErrorMessage = null,
                relaySessionKey = null,
            )
            return
        }
        // A changed callId or roomSecret counts as a new session and restarts the runtime, even
        // for the same call.
        if (currentSession == null || currentSession?.callId != session.callId || currentSession?.roomSecret != session.roomSecret) {
            startSession(userId, session)
            return
        }
        // Auto-answer fires if it was requested here before the session arrived or if the
        // coordinator still holds one; the pending id is then cleared.
        if (session.isIncoming && (pendingAutoAnswerCallId == session.callId || coordinator.consumeAutoAnswer(session.callId))) {
            pendingAutoAnswerCallId = null
            requestIncomingAccept()
        }
    }

    fun requestAutoAnswer(callId: String) {
        pendingAutoAnswerCallId = callId
        if (currentSession?.callId == callId && currentSession?.isIncoming == true) requestIncomingAccept()
    }

    fun retryMedia() {
        maybeActivate()
    }

    fun primeIncomingWhisperOffer(callId: String, payload: WhisperSignalPayload, kind: KSMPCallKind) {
        AppLog.d(
            "WhisperCallAndroid",
            "primeIncomingWhisperOffer callId=$callId kind=${kind.name} transport=${payload.callTransport ?: "relay"} crypto=${payload.callCryptoMode ?: "session"}"
        )
        // A later offer for the same callId replaces the earlier one.
        pendingIncomingWhisperOffers[callId] = PendingIncomingWhisperOffer(
            kind = kind,
            mediaKind = payload.mediaKind,
            callTransport = payload.callTransport,
            callCryptoMode = payload.callCryptoMode,
            callPcmMode = payload.callPcmMode,
        )
    }

    fun declineCurrentCall() {
        val session = currentSession ?: return
        // Only an incoming call can be declined. Outgoing calls end through hangupCurrentCall.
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

    fun currentVideoProfile(): WhisperVideoProfile {
        // The binary-relay video profile applies only to video calls on WS_BINARY_V1.
        val binaryRelay = currentSession?.kind == KSMPCallKind.VIDEO && selectedTransport == KSMPVoiceTransport.WS_BINARY_V1
        return WhisperVideoProfiles.resolve(callSettingsStore.videoQuality, binaryRelay)
    }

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

    fun currentVoiceQualityLabel(): String {
        return when (normalizedProfileKind(selectedProfile)) {
            // A missing kind also logs an error in profileKindOrNull.
            null -> "StreamVoice Basic"
            "opus48u" -> "StreamVoice Ultra"
            "opus48" -> "StreamVoice HD"
            "pcm16" -> {
                // A pcm mode chosen for the session wins over the stored setting.
                when (selectedPcmMode ?: callSettingsStore.pcmLosslessMode) {
                    WhisperCallSettingsStore.PcmLosslessMode.ECHO_CANCELLED -> "StreamVoice Lossless AEC"
                    WhisperCallSettingsStore.PcmLosslessMode.RAW -> "StreamVoice Lossless RAW"
                }
            }
            else -> if (callSettingsStore.voiceQuality == WhisperCallSettingsStore.VoiceQuality.ECONOMY) "StreamVoice Economy" else "StreamVoice Basic"
        }
    }

    fun toggleMicMuted() {
        // The state flag flips even with no stream yet, so the UI always shows the toggled value.
        val next = !_state.value.isMicMuted
        voiceStream?.muted = next
        _state.value = _state.value.copy(isMicMuted = next)
    }

    fun toggleSpeakerEnabled() {
        val next = !_state.value.isSpeakerEnabled
        voiceStream?.speakerEnabled = next
        _state.value = _state.value.copy(isSpeakerEnabled = next)
    }

    fun bindRemoteVideoSurface(surface: Surface?) {
        remoteVideoSurface = surface
        // A null surface detaches the decoder but keeps it for the next surface.
        if (surface == null) {
            videoDecoder?.attachSurface(null)
            _state.value = _state.value.copy(isVideoSurfaceReady = false)
            return
        }
        // The decoder is created once and reused. Its callback marks the surface ready.
        if (videoDecoder == null) {
            videoDecoder = WhisperH264SurfaceDecoder {
                _state.value = _state.value.copy(isVideoSurfaceReady = true)
            }
        }
        videoDecoder?.attachSurface(surface)
    }

    fun submitCapturedVideoFrame(encodedFrame: ByteArray, width: Int, height: Int) {
        val session = currentSession ?: return
        // Frames are dropped unless this is a video call, the runtime is ACTIVE and the local
        // video key is ready.
        if (session.kind != KSMPCallKind.VIDEO || _state.value.phase != KSMPVoiceRuntimePhase.ACTIVE || !videoKeyReadyLocal) return
        // Key-ready is sent again with every frame until the remote side reports ready.
        if (!videoKeyReadyRemote) sendVideoKeyReady()
        val encrypted = encryptVideoData(session.callId, encodedFrame) ?: return
        val frameId = nextVideoFrameId()
        // Chunks are capped at 24,576 bytes. Every chunk carries the same frameId and the total
        // count, so the receiver can reassemble the frame.
        val chunks = splitBinaryPayload(encrypted, 24_576)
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
                        chunks = chunks.size,
                        epoch = callEpoch,
                        payload = chunks[index],
                    )
                }
                // all() stops at the first rejected chunk; the whole frame is then sent again
                // below as signalled chunks, including chunks already delivered.
                if (delivered) return
            }
            KSMPVoiceTransport.CALL_MEDIA_V1, KSMPVoiceTransport.RELAY -> Unit
        }
        // The signalled path prefixes the frame id, so it is never the bare number used on the
        // binary channel.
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

    fun release() {
        // Stop before cancelling the scope.
        stopInternal(endBilling = false)
        scope.cancel()
    }

    fun requestSponsorBilling() {
        val session = currentSession ?: return
        // Only the payer side may ask for a sponsor.
        if (currentBillingMode != KSMPCallBillingMode.PAYER) return
        scope.launch { billingStore.requestSponsor(session.callId) }
    }

}
