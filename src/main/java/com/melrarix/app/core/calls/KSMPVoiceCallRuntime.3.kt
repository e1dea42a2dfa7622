package com.melrarix.app.core.calls

import com.melrarix.app.core.settings.WhisperCallRate
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class KSMPVoiceCallRuntime(
    private val coordinator: KSMPCallCoordinator,
    private val callSettingsStore: WhisperCallSettingsStore,
    private val billingStore: CallHeartsBillingStore,
    private val scope: CoroutineScope
) {
    private var billingTickJob: Job? = null
    private var currentSession: KSMPCallSession? = null
    private var sponsorGraceEndsAtMs: Long? = null
    private var sponsorGraceJob: Job? = null
    private val _state = MutableStateFlow(KSMPVoiceRuntimeState())
    private var currentBillingMode: KSMPCallBillingMode = KSMPCallBillingMode.FREE
    private var selectedProfile: VoiceCodecProfile? = null
    private lateinit var selectedCryptoMode: WhisperCallSettingsStore.CallCryptoMode

    fun acceptSponsorBilling() {
        val session = currentSession ?: return
        if (!_state.value.incomingSponsorRequested) return
        scope.launch {
            val rate = currentNegotiatedRate(session)
            billingStore.start(session.callId, session.kind == KSMPCallKind.VIDEO, rate)
            // If billing did not start, no sponsor response is sent and the request stays pending.
            if (!billingStore.isStarted()) return@launch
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
                // Accepting while the incoming call still rings answers it through both the
                // coordinator and this runtime; on an active call, per-minute billing starts
                // instead.
                if (session.isIncoming && _state.value.phase == KSMPVoiceRuntimePhase.INCOMING) {
                    coordinator.requestAutoAnswer(session.callId)
                    requestAutoAnswer(session.callId)
                } else if (_state.value.phase == KSMPVoiceRuntimePhase.ACTIVE) {
                    startBillingIfNeeded(session)
                }
                return@launch
            }
            // Reached only when the sponsor response was refused, so the billing started above is
            // paused again.
            billingStore.pause(session.callId)
        }
    }

    fun declineSponsorBilling() {
        val session = currentSession ?: return
        if (!_state.value.incomingSponsorRequested) return
        // The prompt is cleared before the decline is sent, so it hides even while the send is
        // pending.
        _state.value = _state.value.copy(incomingSponsorRequested = false)
        scope.launch {
            billingStore.respondSponsor(session.callId, false)
        }
    }

    internal fun handleSponsorRequestEvent(event: KSMPCallBillingSponsorRequestEvent) {
        val session = currentSession ?: return
        // Only the FREE side of the matching call shows the sponsor prompt.
        if (session.callId != event.callId || currentBillingMode != KSMPCallBillingMode.FREE) return
        _state.value = _state.value.copy(incomingSponsorRequested = true)
    }

    internal fun handleSponsorResponseEvent(event: KSMPCallBillingSponsorResponseEvent) {
        val session = currentSession ?: return
        // Only a payer whose sponsor offer was accepted switches to FREE; a decline leaves billing
        // as it is.
        if (session.callId != event.callId || currentBillingMode != KSMPCallBillingMode.PAYER || !event.accept) {
            return
        }
        billingTickJob?.cancel()
        billingTickJob = null
        sponsorGraceJob?.cancel()
        sponsorGraceJob = null
        sponsorGraceEndsAtMs = null
        scope.launch {
            if (billingStore.isStarted()) {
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
        // A repeat call during a running grace keeps the original deadline.
        if (sponsorGraceEndsAtMs != null) return
        sponsorGraceEndsAtMs = System.currentTimeMillis() + 60_000L
        _state.value = _state.value.copy(sponsorGraceEndsAtMs = sponsorGraceEndsAtMs)
        scope.launch {
            if (billingStore.isStarted()) {
                billingStore.pause(callId)
            }
        }
        sponsorGraceJob?.cancel()
        sponsorGraceJob = scope.launch {
            delay(60_000L)
            // After 60 s the hangup fires only for the same call, still in PAYER mode, with the
            // grace not cleared by a sponsor; otherwise the timer does nothing.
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
        // An unknown or absent profile costs 1 per minute; opus48 with a crypto rate of 2 gives
        // WhisperCallRate(3, 2).
        val codecRate = when (normalizedProfileKind(selectedProfile)) {
            "opus48u" -> 5
            "opus48" -> 3
            "pcm16" -> 10
            else -> 1
        }
        // selectedCryptoMode is lateinit, so reading it before assignment throws
        // UninitializedPropertyAccessException.
        val cryptoRate = callSettingsStore.resolveCryptoRatePerMinute(selectedCryptoMode)
        return WhisperCallRate(codecRate, cryptoRate)
    }
}
