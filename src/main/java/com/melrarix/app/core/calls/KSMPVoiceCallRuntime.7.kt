package com.melrarix.app.core.calls

import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.network.AnonCallMediaFrame
import com.melrarix.app.core.network.AnonCallVideoBinaryFrame
import com.melrarix.app.core.network.AnonRelayEnvelope
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.whisper.WhisperSignalCrypto
import com.melrarix.app.core.whisper.WhisperSignalPayload
import java.util.Base64
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/*
 * Sending call key and video key signals, routing incoming voice and video frames, and
 * activating the voice or video media path. Members used here but declared elsewhere in the class:
 *
 * private fun profileKindOrNull(profile: VoiceCodecProfile): String?
 * private fun logProfileState(reason: String, profile: VoiceCodecProfile, extra: String)
 * private fun sendVoiceKeyReady()
 * private fun startVoiceKeyReadyRetryIfNeeded()
 * private fun sendCapturedVoiceFrame(codec: WhisperOpusCodec, profile: VoiceCodecProfile, pcm: ShortArray)
 * private fun decryptVideoData(callId: String, kind: String, epoch: Int?, data: ByteArray): ByteArray?
 * private fun ensureCodecForKind(kind: String): WhisperOpusCodec?
 * private fun ensureDecodeCodecForKind(kind: String): WhisperOpusCodec?
 * private fun lockVoiceProfile(kind: String)
 * private fun ensureVoiceStreamForProfile(codec: WhisperOpusCodec?, profile: VoiceCodecProfile): WhisperVoiceStream
 * private fun isReadyForMedia(): Boolean
 * private fun ensureDirectionalKeys(callId: String)
 * private fun decryptVoiceData(callId: String, data: ByteArray, kind: String?, epoch: Int?): ByteArray?
 * private fun startBillingIfNeeded(session: KSMPCallSession)
 * private fun normalizeKind(kind: String?): String?
 * private fun isPcm16Kind(kind: String): Boolean
 * private fun parseVideoKind(kind: String): ParsedVideoKind?
 * private fun ByteArray.toShortArrayLittleEndian(): ShortArray
 * private class ParsedVideoKind
 */
class KSMPVoiceCallRuntime {

    private var acceptRetryJob: Job? = null
    private var callEpoch: Int = 0
    private var currentSession: KSMPCallSession? = null
    private var didReceiveHello: Boolean = false
    private var lastVideoKeyReadySentAtMs: Long = 0L
    private var peerAccepted: Boolean = false
    private var peerInvited: Boolean = false
    private var peerReady: Boolean = false
    private var pendingActivate: Boolean = false
    private var pendingIncomingAccept: Boolean = false
    private var room: KSMPCallRoom? = null
    private var videoDecoder: WhisperH264SurfaceDecoder? = null
    private var videoKeyReadyLocal: Boolean = false
    private var videoKeyReadyRemote: Boolean = false
    private var voiceKeyReadyLocal: Boolean = false
    private var voiceKeyReadyRemote: Boolean = false
    private var voiceStream: WhisperVoiceStream? = null
    private val anonSocket: AnonSocketService
    private val decodeCodecUseLock: Any
    private val incomingVoiceFrames: MutableSharedFlow<PendingIncomingVoiceFrame>
    private val _state: MutableStateFlow<KSMPVoiceRuntimeState>
    private var sessionId: String
    private var localReceiverKey: X25519PrivateKeyParameters
    private var selectedProfile: VoiceCodecProfile
    private var selectedTransport: KSMPVoiceTransport
    private val videoAssemblies: LinkedHashMap<String, VideoAssembly>

    private fun sendVideoKeyReady() {
        val currentSession = currentSession ?: return
        val current = System.currentTimeMillis()
        // At most one videoKeyReady per 700 ms. For example, a send at 1000 blocks a call at 1500,
        // and a call at 1700 goes out. The timestamp is recorded after sendSignalPayload returns,
        // even if that call sent nothing.
        if ((current - lastVideoKeyReadySentAtMs) < 700L) return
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

    private fun sendSignalPayload(payload: WhisperSignalPayload) {
        val activeRoom = room ?: return
        val signalKey = WhisperSignalCrypto.deriveSignalKey(activeRoom.secret)
        // If there is no room or encryption returns null, nothing is sent and nothing is logged.
        val encrypted = WhisperSignalCrypto.encryptPayload(payload, signalKey) ?: return
        currentSession?.let { session ->
            AppLog.d(
                "WhisperCallAndroid",
                "sendSignalPayload kind=${payload.kind} callId=${session.callId} incoming=${session.isIncoming} room=${activeRoom.id}"
            )
        }
        anonSocket.sendRelay(
            roomId = activeRoom.id,
            signingKeyHex = activeRoom.authToken,
            envelope = AnonRelayEnvelope(
                roomId = activeRoom.id,
                deliveryClass = "relay",
                packetType = "data",
                senderKeyId = activeRoom.mySenderTag,
                dataBase64 = encrypted,
            )
        )
    }

    private fun handleIncomingCallFrame(frame: AnonCallMediaFrame) {
        // tryEmit does not suspend. If the flow cannot take the frame, it is dropped and the
        // result is ignored. The data is copied so the queued frame does not share the caller's
        // array.
        incomingVoiceFrames.tryEmit(
            PendingIncomingVoiceFrame(
                callId = frame.callId,
                kind = frame.kind,
                epoch = frame.epoch,
                data = frame.data.copyOf(),
            )
        )
    }

    private fun handleIncomingVoiceFrame(frame: PendingIncomingVoiceFrame) {
        val currentSession = currentSession ?: return
        val activeRoom = room ?: return
        if (frame.callId != currentSession.callId) return
        if (activeRoom.id.isBlank()) return
        // This logs every frame until voiceKeyReadyRemote is set. This method never sets it.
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

    private fun handleEncryptedVoiceFrame(callId: String, kind: String?, epoch: Int?, data: ByteArray) {
        // The normalized kind only picks the decode branch. Decryption still receives the raw
        // kind.
        val normalizedKind = normalizeKind(kind) ?: return
        val decoded = decryptVoiceData(
            callId = callId,
            data = data,
            kind = kind,
            epoch = epoch,
        ) ?: return
        // pcm16 data goes to the stream as decrypted. Any other kind must start with "opus", or it
        // is dropped.
        if (normalizedKind == "pcm16") {
            lockVoiceProfile("pcm16")
            voiceStream?.handleFrame(decoded)
            return
        }
        if (!normalizedKind.startsWith("opus")) return
        val decodeCodec = ensureDecodeCodecForKind(normalizedKind) ?: return
        // The decode codec is only used under decodeCodecUseLock. A null decode result drops the
        // frame.
        val pcm = synchronized(decodeCodecUseLock) {
            decodeCodec.decode(decoded)
        } ?: return
        voiceStream?.handleFrame(pcm)
    }

    private fun handleIncomingVideoBinaryFrame(frame: AnonCallVideoBinaryFrame) {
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
        // The same string is used as the decryption kind and must match the assembly's kind. For
        // example, 640x480 gives "video:<codec>:640x480+gcm".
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

    private fun handleIncomingVideoChunk(
        mediaId: String,
        index: Int,
        total: Int,
        mediaKind: String,
        payloadData: ByteArray,
    ) {
        // Chunk indices must lie in 0..total-1. A total of zero or less rejects every chunk.
        if (index !in 0 until total) return
        val parsedKind = parseVideoKind(mediaKind) ?: return
        val current = System.currentTimeMillis()
        // An existing assembly is reused only if total and kind match and both its last update and
        // its creation are within 5000 ms. Otherwise a fresh one replaces it and drops the chunks
        // already collected. The creation check caps one frame's assembly at 5 s even while chunks
        // keep arriving.
        val assembly = videoAssemblies[mediaId]?.takeIf {
            it.total == total &&
                it.kind == mediaKind &&
                current - it.lastUpdatedAtMs <= 5000L &&
                current - it.createdAtMs <= 5000L
        } ?: VideoAssembly(total = total, kind = mediaKind)
        assembly.lastUpdatedAtMs = current
        assembly.chunks[index] = payloadData
        // Trimming runs before the current assembly is stored, so the map can reach 21 entries.
        // The entries removed are the ones with the oldest lastUpdatedAtMs.
        if (videoAssemblies.size > 20) {
            videoAssemblies.entries
                .sortedBy { it.value.lastUpdatedAtMs }
                .take(videoAssemblies.size - 20)
                .map { it.key }
                .forEach { videoAssemblies.remove(it) }
        }
        videoAssemblies[mediaId] = assembly
        // The entry is removed before build and decode, so an empty build or a missing decoder
        // consumes the frame instead of leaving it to be retried.
        if (assembly.chunks.size != assembly.total) return
        videoAssemblies.remove(mediaId)
        val combined = assembly.build()
        if (combined.isEmpty()) return
        val decoder = videoDecoder ?: return
        decoder.decode(
            encodedFrame = combined,
            width = parsedKind.width,
            height = parsedKind.height,
        )
        // Width and height come from the kind string, not from the decoder output, and are set
        // after every decoded frame.
        _state.value = _state.value.copy(
            remoteVideoReady = true,
            remoteVideoWidth = parsedKind.width,
            remoteVideoHeight = parsedKind.height,
        )
    }

    private fun maybeActivate() {
        val currentSession = currentSession ?: return
        val mediaReady = isReadyForMedia()
        AppLog.d(
            "WhisperCallAndroid",
            "maybeActivate callId=${currentSession.callId} incoming=${currentSession.isIncoming} kind=${currentSession.kind.name} ready=$mediaReady peerInvited=$peerInvited peerAccepted=$peerAccepted didReceiveHello=$didReceiveHello peerReady=$peerReady"
        )
        // An incoming call activates only when pendingActivate, peerInvited and media readiness
        // all hold. It then stops the accept retry job.
        if (currentSession.isIncoming) {
            if (!pendingActivate || !peerInvited || !mediaReady) return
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
        // An outgoing call that was accepted but is not ready yet is marked pending.
        if (peerAccepted) {
            pendingActivate = true
        }
    }

    private fun activateVoicePath() {
        val currentSession = currentSession ?: return
        AppLog.d(
            "WhisperCallAndroid",
            "activateVoicePath callId=${currentSession.callId} kind=${currentSession.kind.name} transport=${selectedTransport.raw}"
        )
        logProfileState("activateVoicePath.before", selectedProfile, "callId=${currentSession.callId}")
        ensureDirectionalKeys(currentSession.callId)
        // The flag is set before sending, so the voice key ready, the retry and the hello go out
        // once per flag reset.
        if (!voiceKeyReadyLocal) {
            voiceKeyReadyLocal = true
            sendVoiceKeyReady()
            startVoiceKeyReadyRetryIfNeeded()
            sendCallKeyHello()
        }
        // Once ACTIVE with a stream, further calls only repeat the key setup above.
        if (_state.value.phase == KSMPVoiceRuntimePhase.ACTIVE && voiceStream != null) return
        val profile = selectedProfile
        val profileKind = profileKindOrNull(profile) ?: run {
            _state.value = _state.value.copy(
                phase = KSMPVoiceRuntimePhase.ERROR,
                errorText = "voice_profile_invalid",
            )
            return
        }
        // A pcm16 profile needs no codec. If an opus codec is unavailable, the method returns
        // without changing the phase.
        val decodeCodec = if (isPcm16Kind(profileKind)) null else ensureCodecForKind(profileKind) ?: return
        val started = ensureVoiceStreamForProfile(decodeCodec, profile).start()
        if (!started) {
            _state.value = _state.value.copy(
                phase = KSMPVoiceRuntimePhase.ERROR,
                errorText = "audio_input_unavailable",
            )
            return
        }
        // connectedAtMs keeps the time of the first activation.
        _state.value = _state.value.copy(
            phase = KSMPVoiceRuntimePhase.ACTIVE,
            transportText = selectedTransport.raw,
            peerReady = peerReady,
            voiceKeyReady = voiceKeyReadyRemote,
            connectedAtMs = _state.value.connectedAtMs ?: System.currentTimeMillis(),
            errorText = null,
        )
        // Billing starts only after the state reaches ACTIVE.
        startBillingIfNeeded(currentSession)
    }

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
            // Unlike the voice path, an audio start failure here also clears connectedAtMs.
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

    private fun sendCapturedVoiceFrame(codec: WhisperOpusCodec, profile: VoiceCodecProfile, pcm: ByteArray) {
        // The bytes are read as little-endian 16-bit samples. For example, 0x34 followed by 0x12
        // becomes 0x1234.
        sendCapturedVoiceFrame(codec, profile, pcm.toShortArrayLittleEndian())
    }

}
