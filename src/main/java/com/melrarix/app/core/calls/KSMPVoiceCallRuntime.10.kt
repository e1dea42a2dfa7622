package com.melrarix.app.core.calls

import com.melrarix.app.core.logging.AppLog
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// This file shows part of the class KSMPVoiceCallRuntime. This part holds the invite and
// accept retry loops, the billing tick loop, and the choice of voice transport for a call.
// Members declared in other parts and used here:
//   private fun beginSponsorGraceIfNeeded(callId: String)
//   private fun sendVoiceInvite()
//   private fun sendVoiceAccept()
//   private fun sendVideoInvite()
//   private fun sendVideoAccept()
//   private fun warmupBinaryRelay(session: KSMPCallSession, preferredRoute: String)
//   private fun StreamVoiceCallStartMode.toWireValue(): String
class KSMPVoiceCallRuntime(
    private val anonSocket: AnonSocketService,
    private val callSettingsStore: WhisperCallSettingsStore,
    private val billingStore: CallHeartsBillingStore,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(KSMPVoiceRuntimeState())

    private var currentSession: KSMPCallSession? = null
    private var room: KSMPCallRoom? = null
    private var peerAccepted = false
    private var inviteRetryJob: Job? = null
    private var acceptRetryJob: Job? = null
    private var billingTickJob: Job? = null
    private var currentBillingMode: KSMPCallBillingMode? = null
    private var didSendAccept = false

    private fun startInviteRetry() {
        inviteRetryJob?.cancel()
        val session = currentSession ?: return
        // A session without a callId gets no invite retries.
        val callId = session.callId ?: return
        inviteRetryJob = scope.launch {
            // Resends for at most 12 × 700 ms = 8.4 s, stopping once the peer accepts or the call
            // changes.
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

    private fun startAcceptRetry() {
        acceptRetryJob?.cancel()
        val session = currentSession ?: return
        if (!session.isIncoming) return
        val callId = session.callId
        acceptRetryJob = scope.launch {
            // Resends for at most 20 × 250 ms = 5 s, stopping once the call is ACTIVE or replaced.
            repeat(20) {
                delay(250)
                val latest = currentSession ?: return@launch
                if (!latest.isIncoming || latest.callId != callId) return@launch
                if (_state.value.phase == KSMPVoiceRuntimePhase.ACTIVE) return@launch
                // The loop keeps polling even before an accept is sent, so an accept sent later in
                // the window is still resent.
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

    private fun startBillingIfNeeded(session: KSMPCallSession) {
        // Only the payer side runs the billing loop.
        if (currentBillingMode != KSMPCallBillingMode.PAYER) return
        // Cancelling first keeps a single tick loop per runtime.
        billingTickJob?.cancel()
        billingTickJob = scope.launch {
            // The store is started only once, so relaunching this loop resumes ticking without
            // starting billing again.
            if (!billingStore.isStarted) {
                billingStore.start(session.callId, session.kind == KSMPCallKind.VIDEO)
                if (billingStore.isOutOfHearts && currentBillingMode == KSMPCallBillingMode.PAYER) {
                    beginSponsorGraceIfNeeded(session.callId)
                }
            }
            // Tick while this call stays current and active.
            while (currentSession?.callId == session.callId && _state.value.phase == KSMPVoiceRuntimePhase.ACTIVE) {
                delay(billingTickIntervalMs())
                // Re-checked after the sleep because the call may have ended or been replaced
                // meanwhile; without it one extra tick would be charged after hangup.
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
     * The store's own rate wins when positive; otherwise the configured per-minute total for the
     * call kind is used. The interval is one tick per heart, clamped to 1..10 s: 12/min gives
     * floor(60/12)=5 → 5000 ms, 100/min gives 0 → 1000 ms, 3/min gives 20 → 10000 ms.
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

    private fun resolveOfferTransport(): KSMPVoiceTransport {
        val session = currentSession ?: return KSMPVoiceTransport.RELAY
        val currentRoom = room ?: return KSMPVoiceTransport.RELAY
        val roomId = currentRoom.id ?: return KSMPVoiceTransport.RELAY
        // The reserve tunnel path forces relay whatever the room supports.
        if (anonSocket.usesReserveTunnelPath()) {
            AppLog.d(
                "WhisperCallAndroid",
                "resolveOfferTransport callId=${session.callId} reserve=true forcing=relay",
            )
            return KSMPVoiceTransport.RELAY
        }
        return if (session.kind == KSMPCallKind.VIDEO) {
            // Binary video needs both the video and the ws binary capability.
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

    private fun negotiateTransport(peerRaw: String?): KSMPVoiceTransport {
        // With no session this defers to the offer logic, which then returns RELAY.
        val session = currentSession ?: return resolveOfferTransport()
        val currentRoom = room ?: return KSMPVoiceTransport.RELAY
        val roomId = currentRoom.id ?: return KSMPVoiceTransport.RELAY
        // The reserve tunnel path forces relay regardless of what the peer asked for.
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
                    // When the peer's choice is unsupported, voice uses this side's own offer
                    // choice, which can differ from the peer's.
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

}
