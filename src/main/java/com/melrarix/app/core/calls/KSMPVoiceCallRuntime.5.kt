package com.melrarix.app.core.calls

import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.network.AnonRelayEnvelope
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.core.whisper.WhisperSignalCrypto
import java.util.Base64
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

internal class KSMPVoiceCallRuntime(
    private val coordinator: KSMPCallCoordinator
) {
    companion object

    private val _state = MutableStateFlow(KSMPVoiceRuntimeState())

    private var room: KSMPCallRoom? = null
    private var currentSession: KSMPCallSession? = null
    private var selectedTransport: KSMPVoiceTransport = KSMPVoiceTransport.PROFILE
    private var selectedCryptoMode: WhisperCallSettingsStore.CallCryptoMode? = null
    private var selectedPcmMode: WhisperCallSettingsStore.PcmLosslessMode? = null
    private var offeredTransport: KSMPVoiceTransport? = null
    private var inviteRetryJob: Job? = null
    private var voiceKeyReadyRetryJob: Job? = null
    private var pendingIncomingAccept: Boolean = false
    private var didSendAccept: Boolean = false
    private var peerAccepted: Boolean = false
    private var peerInvited: Boolean = false
    private var peerReady: Boolean = false
    private var pendingActivate: Boolean = false
    private var videoKeyReadyRemote: Boolean = false
    private var voiceKeyReadyRemote: Boolean = false

    /**
     * Filters in a fixed order: no room, other room, own echo, wrong channel or type, counter
     * present, no payload, decrypt failure, blank kind. Only an envelope that passes all of them
     * is dispatched by kind.
     */
    private fun handleRelayEnvelope(envelope: AnonRelayEnvelope) {
        val activeRoom = room ?: return
        val incomingRoomId = nonBlankOrNull(envelope.roomId) ?: return
        val channel = nonBlankOrNull(envelope.channel)
        val type = nonBlankOrNull(envelope.type)
        val sender = nonBlankOrNull(envelope.sender)
        // Envelopes for another room are dropped. Only relay/data ones are logged, so other
        // traffic for other rooms does not flood the log.
        if (!sameValue(incomingRoomId, activeRoom.id)) {
            if (sameValue(channel, "relay") && sameValue(type, "data")) {
                AppLog.d(
                    "WhisperCallAndroid",
                    "drop relay room_mismatch active=${activeRoom.id} incoming=$incomingRoomId sender=${shortTag(sender)} mine=${shortTag(activeRoom.mySenderTag)} callId=${currentSession?.callId ?: "-"}"
                )
            }
            return
        }
        // Our own messages can come back through the relay under our sender tag. Handling them
        // would make us answer our own invite or accept.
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
        // Envelopes carrying a counter never reach the payload handling here. This path takes only
        // counter-less relay data.
        if (envelope.counter != null) {
            AppLog.d(
                "WhisperCallAndroid",
                "drop relay has_counter room=${activeRoom.id} counter=${envelope.counter} sender=${shortTag(sender)} callId=${currentSession?.callId ?: "-"}"
            )
            return
        }
        val payload = envelope.payload ?: return
        // The signal key is derived from the room secret on every envelope. A payload sealed with
        // another secret fails to decrypt and is logged by hashes only.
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
                val session = currentSession ?: return
                // Only the callee reacts to an invite, and only one for the current callId.
                if (!session.isIncoming || parsed.callId != session.callId) return
                peerInvited = true
                parsed.mediaKind?.let { resolveVoiceCodecKind(it)?.let(::lockVoiceProfile) }
                parsed.callPcmMode?.let { parsePcmMode(it)?.let { mode -> selectedPcmMode = mode } }
                // The callee only records the offered transport. The caller settles the transport
                // when the accept arrives.
                offeredTransport = parseTransport(parsed.callTransport)
                parsed.callCryptoMode?.let { parseCryptoMode(it)?.let { mode -> selectedCryptoMode = mode } }
                // If the user accepted before the invite arrived, the accept goes out now.
                // didSendAccept is set before sending so the retry logic sees it.
                if (pendingIncomingAccept) {
                    didSendAccept = true
                    sendVoiceAccept()
                    startAcceptRetry()
                    if (isReadyForMedia()) {
                        maybeActivate()
                    } else {
                        // Media is not ready yet, so activation is deferred and a forced hello
                        // pushes the handshake forward.
                        pendingActivate = true
                        sendHello(force = true)
                    }
                }
            }

            "voiceAccept" -> {
                val session = currentSession ?: return
                // Only the caller handles an accept, and only one for its own callId. It stops
                // resending the invite.
                if (session.isIncoming || parsed.callId != session.callId) return
                peerAccepted = true
                inviteRetryJob?.cancel()
                inviteRetryJob = null
                parsed.mediaKind?.let { resolveVoiceCodecKind(it)?.let(::lockVoiceProfile) }
                parsed.callPcmMode?.let { parsePcmMode(it)?.let { mode -> selectedPcmMode = mode } }
                selectedTransport = negotiateTransport(parsed.callTransport)
                parsed.callCryptoMode?.let { parseCryptoMode(it)?.let { mode -> selectedCryptoMode = mode } }
                // When media is not ready yet, the phase is CONNECTING and activatedAtMs stays
                // null. The timestamp is set only when the phase becomes ACTIVE.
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
                coordinator.endCall()
            }

            "voiceKeyReady" -> {
                val session = currentSession ?: return
                if (parsed.callId != session.callId) return
                voiceKeyReadyRemote = true
                _state.value = _state.value.copy(voiceKeyReady = true)
                // The peer confirmed its voice key, so resending our voiceKeyReady stops.
                voiceKeyReadyRetryJob?.cancel()
                voiceKeyReadyRetryJob = null
            }

            "videoInvite" -> {
                val session = currentSession ?: return
                // A video invite is ignored unless this is an incoming video session. Unlike
                // voiceInvite, it leaves the PCM mode unchanged.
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
                val session = currentSession ?: return
                // A video accept is handled only by the caller of a video session.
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
                val session = currentSession ?: return
                if (parsed.callId != session.callId) return
                videoKeyReadyRemote = true
                _state.value = _state.value.copy(videoKeyReady = true)
            }

            "callKeyHello" -> {
                val session = currentSession ?: return
                if (parsed.callId != session.callId) return
                // Answers a key hello with our own, so both sides can exchange key material
                // whichever one starts.
                sendCallKeyHello()
            }

            "voiceFrame" -> {
                // A frame without a callId or data, or with invalid Base64, is dropped silently.
                // The callId is passed on, not compared to the session here.
                val callId = parsed.callId ?: return
                val mediaData = parsed.mediaData ?: return
                val encodedBytes = runCatching {
                    Base64.getDecoder().decode(mediaData)
                }.getOrNull() ?: return
                handleEncryptedVoiceFrame(callId, parsed.mediaKind, parsed.callEpoch, encodedBytes)
            }

            "hello" -> handleHelloPayload(parsed)

            "ready" -> {
                // Marking the peer ready first lets sendReadyIfNeeded and maybeActivate see the
                // new state.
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
                val session = currentSession ?: return
                if (session.kind != KSMPCallKind.VIDEO) return
                val mediaId = parsed.mediaId ?: return
                val mediaIndex = parsed.mediaIndex ?: return
                val mediaTotal = parsed.mediaTotal ?: return
                val mediaKind = parsed.mediaKind ?: return
                // Chunks of any kind other than video are ignored, even in a video session.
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

}
