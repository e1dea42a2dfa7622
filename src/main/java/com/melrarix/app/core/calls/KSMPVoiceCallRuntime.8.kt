package com.melrarix.app.core.calls

import android.content.Context
import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.core.whisper.WhisperSignalPayload
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

class KSMPVoiceCallRuntime(context: Context, anonSocket: AnonSocketService) {
    companion object {
        private const val TAG = "WhisperCallAndroid"
    }

    private val appContext = context

    private val _state = MutableStateFlow(KSMPVoiceRuntimeState())

    private var currentSession: KSMPCallSession? = null
    private var selectedProfile: VoiceCodecProfile = VoiceCodecProfiles.OPUS_16K_20MS
    private var voiceCodec: WhisperOpusCodec? = null
    private var voiceDecodeCodec: WhisperOpusCodec? = null
    private var voiceDecodeCodecKind: String? = null
    private var voiceStream: WhisperVoiceStream? = null
    private var voiceStreamSampleRate: Int? = null
    private var voiceStreamFrameDurationMs: Int? = null
    private var selectedPcmMode: WhisperCallSettingsStore.PcmLosslessMode? = null
    private val codecLock = Any()
    private var didReceiveHello = false
    private var voiceKeyReadyLocal = false
    private var sendCounter: Long = 0L
    private var videoSendCounter: Long = 0L

    /**
     * Holds up to 64 frames beyond the collector; tryEmit never suspends the capture callback, and
     * once full the oldest frame is dropped. At 20 ms per frame that is about 1.28 s of audio.
     */
    private val outgoingVoiceFrames = MutableSharedFlow<PendingOutgoingVoiceFrame>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private var peerReady = false
    /**
     * A fresh ratchet key is generated for each runtime instance.
     */
    private var localRatchetKey: X25519PrivateKeyParameters = X25519PrivateKeyParameters(SecureRandom())
    private var rootKey: ByteArray? = null
    private var localSendKey: ByteArray? = null
    private var peerSendKey: ByteArray? = null
    private var callEpoch = 0
    private var selectedTransport: KSMPVoiceTransport = KSMPVoiceTransport.RELAY
    private var room: KSMPCallRoom? = null
    private val anonSocket: AnonSocketService = anonSocket
    private var sessionId: String? = null

    /**
     * Queues a copy of captured PCM for sending, tagged with the current call id.
     */
    private fun enqueueOutgoingVoiceFrame(pcm: ShortArray) {
        // Frames captured while no session exists are discarded.
        val callId = currentSession?.callId ?: return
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
        // Frames are dropped until the call is ACTIVE and the local voice key is ready.
        if (_state.value.phase != KSMPVoiceRuntimePhase.ACTIVE || !voiceKeyReadyLocal) return
        val kind = profileKindOrNull(profile)
        if (kind == null) {
            AppLog.e(TAG, "drop outgoing voice frame: invalid voice profile kind")
            return
        }

        // A 20 ms frame at 16 kHz is 320 samples, which becomes 640 bytes.
        val encoded = if (isPcm16Kind(kind)) {
            // PCM16 mode: raw little-endian samples, no codec.
            pcm.toByteArrayLittleEndian()
        } else {
            val activeCodec = codec ?: return
            // Encode under codecLock; codecs are released and replaced under the same lock.
            synchronized(codecLock) {
                activeCodec.encode(pcm)
            } ?: return
        }

        val encryptedData = encryptVoiceData(sessionCallId, encoded) ?: return

        when (selectedTransport) {
            // This transport sends the bare kind, while the other two append "+gcm".
            KSMPVoiceTransport.WS_BINARY_V1 -> {
                val roomId = room?.id ?: return
                anonSocket.sendCallBinaryMedia(roomId, sessionCallId, kind, callEpoch, encryptedData)
            }
            KSMPVoiceTransport.CALL_MEDIA_V1 -> {
                val roomId = room?.id ?: return
                val authToken = room?.authToken ?: return
                anonSocket.sendCallMedia(
                    roomId = roomId,
                    authToken = authToken,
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
        // Frames queued during an earlier call are dropped without logging.
        if (!sameValue(sessionCallId, frameCallId)) {
            return
        }
        // Read once so that logging, codec choice and encoding all use the same profile.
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
            ensureCodecForKind(kind) ?: return
        }

        sendCapturedVoiceFrame(codec, profile, frame.pcm)
    }

    /**
     * The counter advances before encryption, so a failed encryption still uses up that counter
     * value. Output is the 12-byte IV followed by the ciphertext and the 128-bit tag.
     */
    private fun encryptVideoData(callId: String, encoded: ByteArray): ByteArray? {
        val sendKey = localSendKey ?: return null
        val counter = videoSendCounter
        videoSendCounter += 1L
        val videoNonce = videoNoncePrefix()
        val iv = ByteArray(12)
        // Nonce: 4 prefix bytes followed by the big-endian frame counter.
        videoNonce.copyInto(iv, 0, 0, 4)
        // For example, counter 258 gives iv[4..11] = 00 00 00 00 00 00 01 02.
        iv[4] = (counter ushr 56 and 0xFFL).toByte()
        iv[5] = (counter ushr 48 and 0xFFL).toByte()
        iv[6] = (counter ushr 40 and 0xFFL).toByte()
        iv[7] = (counter ushr 32 and 0xFFL).toByte()
        iv[8] = (counter ushr 24 and 0xFFL).toByte()
        iv[9] = (counter ushr 16 and 0xFFL).toByte()
        iv[10] = (counter ushr 8 and 0xFFL).toByte()
        iv[11] = (counter and 0xFFL).toByte()
        // Each frame gets its own key derived from the send key, call id, epoch and counter.
        val key = deriveFrameKey(sendKey, callId, callEpoch, counter)
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, iv)
            )
            iv + cipher.doFinal(encoded)
        }.getOrNull()
    }

    private fun decryptVideoData(
        callId: String,
        kind: String?,
        epoch: Int?,
        data: ByteArray
    ): ByteArray? {
        if (kind?.contains("+gcm") != true) return null
        // Data must be longer than the 12-byte IV to hold any ciphertext.
        if (data.size <= 12) return null
        val candidates = mutableListOf<Pair<ByteArray, Int>>()
        // Without a frame epoch, the current callEpoch is used.
        peerSendKey?.let { candidates += it to (epoch ?: callEpoch) }
        // The fallback key is tried only when no peer send key exists, and always at epoch 0.
        deriveFallbackPeerKey(callId)?.let {
            if (peerSendKey == null) candidates += it to 0
        }
        // The first candidate that opens the data wins; if none does, the result is null.
        candidates.forEach { (baseKey, keyEpoch) ->
            openCallData(callId, baseKey, keyEpoch, data)?.let { return it }
        }
        return null
    }

    private fun ensureCodecForKind(kind: String): WhisperOpusCodec? {
        AppLog.d(
            TAG,
            "ensureCodecForKind kind=$kind selectedBefore=${profileSummary(selectedProfile)}"
        )
        val requested = VoiceCodecProfiles.fromKind(kind)
        // Switching to PCM16 releases both the encode and the decode codec.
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
        // Reuse compares only the kind, not the sample rate, frame duration or bitrate.
        if (existing != null && sameValue(profileKindOrNull(selectedProfile), profileKindOrNull(requested))) {
            return existing
        }
        return synchronized(codecLock) {
            // The old codec is released before the replacement is created, so voiceCodec is never
            // left pointing at a released codec once this block ends.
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
     * The decode codec is tracked by its own kind, separate from the send profile.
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
     * This does nothing when kind, sample rate, frame duration and bitrate all match. Otherwise
     * both codecs are discarded, to be recreated on next use.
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
            voiceStream?.release()
            voiceStream = null
            voiceStreamSampleRate = null
            voiceStreamFrameDurationMs = null
        }
    }

    private fun ensureVoiceStreamForProfile(
        codec: WhisperOpusCodec,
        profile: VoiceCodecProfile
    ): WhisperVoiceStream {
        val existing = voiceStream
        if (existing != null &&
            voiceStreamSampleRate == profile.sampleRate &&
            voiceStreamFrameDurationMs == profile.frameDurationMs
        ) {
            // A reused stream takes the current mute and speaker state and sends frames to this
            // runtime.
            existing.muted = _state.value.isMicMuted
            existing.speakerEnabled = _state.value.isSpeakerEnabled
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
            appContext = appContext,
            sampleRate = profile.sampleRate,
            frameDurationMs = profile.frameDurationMs,
            mode = mode
        ).apply {
            // Losing the microphone puts the whole runtime into ERROR and clears the selected
            // codec.
            onInputUnavailable = {
                _state.value = _state.value.copy(
                    phase = KSMPVoiceRuntimePhase.ERROR,
                    selectedCodec = null,
                    errorReason = "audio_input_unavailable"
                )
            }
            onPcmFrame = this@KSMPVoiceCallRuntime::enqueueOutgoingVoiceFrame
            muted = _state.value.isMicMuted
            speakerEnabled = _state.value.isSpeakerEnabled
        }.also { created ->
            voiceStream = created
            voiceStreamSampleRate = profile.sampleRate
            voiceStreamFrameDurationMs = profile.frameDurationMs
        }
    }

    /**
     * Media flows only when all three hold: a root key, a received hello, and a ready peer.
     */
    private fun isReadyForMedia(): Boolean = rootKey != null && didReceiveHello && peerReady

    /**
     * Runs only until both keys exist. The callee sends with "resp" and receives with "init", and
     * the caller does the reverse, so each side's send key equals the other side's receive key.
     */
    private fun ensureDirectionalKeys(callId: String) {
        if (localSendKey != null && peerSendKey != null) return
        val seed = deriveCallKey(callId, "key") ?: return
        // With no session, this side derives keys as the callee.
        val isIncoming = currentSession?.isIncoming ?: true
        localSendKey = deriveDirectionalKey(seed, callId, if (isIncoming) "resp" else "init")
        peerSendKey = deriveDirectionalKey(seed, callId, if (isIncoming) "init" else "resp")
        // The epoch and send counter restart only when new keys are derived.
        callEpoch = 0
        sendCounter = 0L
    }

    /**
     * Any failure, such as a peer key that is not 32 bytes, yields null instead of throwing.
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

}
