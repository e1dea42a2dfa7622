/*
 * Keeps the heart billing state of a call as Compose state and drives it through the billing
 * endpoints of MelrarixApiService. start resolves the per-minute rate, opens billing and sets
 * isStarted only when the server answers ok. tick, pause and end do nothing until then. Every
 * billing response passes through apply. Network failures are caught and kept in lastMessage
 * rather than thrown.
 */
package com.melrarix.app.core.calls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.melrarix.app.core.model.CallBillingResponseDto
import com.melrarix.app.core.model.CallBillingSponsorRequest
import com.melrarix.app.core.model.CallBillingSponsorResponseDto
import com.melrarix.app.core.model.CallBillingStartRequest
import com.melrarix.app.core.network.MelrarixApiService
import com.melrarix.app.core.settings.WhisperCallRate
import com.melrarix.app.core.settings.WhisperCallSettingsStore

import kotlin.math.floor

class CallHeartsBillingStore(
    private val api: MelrarixApiService,
    private val callSettingsStore: WhisperCallSettingsStore
) {
    var isStarted by mutableStateOf(false)
        private set
    var balance by mutableIntStateOf(0)
        private set
    var hasBalance by mutableStateOf(false)
        private set
    var dueHearts by mutableIntStateOf(0)
        private set
    var chargedHearts by mutableIntStateOf(0)
        private set
    var ratePerMinute by mutableIntStateOf(0)
        private set
    var audioRatePerMinute by mutableIntStateOf(0)
        private set
    var cryptoRatePerMinute by mutableIntStateOf(0)
        private set
    var lastCode by mutableStateOf<String?>(null)
        private set
    var lastMessage by mutableStateOf<String?>(null)
        private set
    var isOutOfHearts by mutableStateOf(false)
        private set

    /**
     * Before a call starts, this fills the rate fields from the voice settings so an estimate can
     * be shown. Once billing has started, the server's rates are left alone. A failed wallet fetch
     * leaves balance and hasBalance unchanged.
     */
    suspend fun prefetchBalanceIfPossible() {
        if (!isStarted) {
            resolveRateFromCurrentSettings().also { resolvedRate ->
                audioRatePerMinute = resolvedRate.audioPerMinute
                cryptoRatePerMinute = resolvedRate.cryptoPerMinute
                ratePerMinute = resolvedRate.totalPerMinute
            }
        }
        runCatching { api.fetchWalletSummary() }
            .onSuccess {
                balance = it.balance
                hasBalance = true
            }
    }

    fun resolveRateFromCurrentSettings(isVideoCall: Boolean = false): WhisperCallRate {
        return if (isVideoCall) {
            callSettingsStore.resolveVideoRate()
        } else {
            callSettingsStore.resolveVoiceRate()
        }
    }

    suspend fun start(
        callId: String,
        isVideoCall: Boolean = false,
        rateOverride: WhisperCallRate? = null
    ) {
        // A repeated start while billing runs is ignored, so the first call's rate stays in place.
        if (isStarted) return
        isOutOfHearts = false
        lastCode = null
        lastMessage = null

        // The rate fields are set before the request, so they hold even if the request fails.
        val resolvedRate = rateOverride ?: resolveRateFromCurrentSettings(isVideoCall)
        audioRatePerMinute = resolvedRate.audioPerMinute
        cryptoRatePerMinute = resolvedRate.cryptoPerMinute
        ratePerMinute = resolvedRate.totalPerMinute

        runCatching {
            api.startCallBilling(
                callId,
                CallBillingStartRequest(
                    resolvedRate.totalPerMinute,
                    resolvedRate.audioPerMinute,
                    resolvedRate.cryptoPerMinute,
                    resolvedRate.isCheapest
                )
            )
        }.onSuccess {
            apply(it)
            // An ok of false or null leaves isStarted false, so later ticks are skipped. Even so,
            // apply has already stored the balance and code from that reply.
            isStarted = it.ok == true
        }.onFailure {
            lastMessage = it.localizedMessage
        }
    }

    suspend fun tick(callId: String) {
        if (!isStarted) return
        runCatching { api.tickCallBilling(callId) }
            .onSuccess { apply(it) }
            .onFailure { lastMessage = it.localizedMessage }
    }

    suspend fun pause(callId: String) {
        if (!isStarted) return
        runCatching { api.pauseCallBilling(callId) }
            .onSuccess { apply(it) }
            .onFailure { lastMessage = it.localizedMessage }
        // This is cleared whether or not the request succeeded, so any later pause or end returns
        // at once.
        isStarted = false
    }

    suspend fun end(callId: String) {
        if (!isStarted) return
        runCatching { api.endCallBilling(callId) }
            .onSuccess { apply(it) }
            .onFailure { lastMessage = it.localizedMessage }
        isStarted = false
    }

    // Balance minus hearts that are due but not yet charged.
    val effectiveBalance: Int
        get() = maxOf(0, balance - maxOf(0, dueHearts - chargedHearts))

    /**
     * Example: with balance 50, dueHearts 12 and chargedHearts 5, effectiveBalance is 43. At a
     * rate of 20 that gives floor(2580 / 20) = 129 seconds. A rate of zero or below yields 0.
     */
    val remainingSecondsEstimate: Int
        get() = if (ratePerMinute <= 0) 0 else maxOf(0, floor((effectiveBalance * 60.0) / ratePerMinute).toInt())

    /**
     * Returns true only when the request succeeds and the server reports ok as true. Sponsor
     * replies change only lastCode and lastMessage, never the balance.
     */
    suspend fun requestSponsor(callId: String): Boolean {
        return runCatching { api.requestCallBillingSponsor(callId) }
            .onSuccess { applySponsorResponse(it) }
            .onFailure { lastMessage = it.localizedMessage }
            .getOrNull()
            ?.ok == true
    }

    suspend fun respondSponsor(callId: String, accept: Boolean): Boolean {
        return runCatching {
            api.respondCallBillingSponsor(
                callId,
                CallBillingSponsorRequest(accept)
            )
        }.onSuccess {
            applySponsorResponse(it)
        }.onFailure {
            lastMessage = it.localizedMessage
        }.getOrNull()?.ok == true
    }

    /**
     * Null fields keep their previous values, so a partial reply does not reset the counters.
     * lastCode and lastMessage are always replaced, even with null.
     */
    private fun apply(response: CallBillingResponseDto) {
        response.balance?.let { balance = it; hasBalance = true }
        response.chargedHearts?.let { chargedHearts = it }
        response.dueHearts?.let { dueHearts = it }
        response.ratePerMinute?.let { ratePerMinute = it }
        response.audioRatePerMinute?.let { audioRatePerMinute = it }
        response.cryptoRatePerMinute?.let { cryptoRatePerMinute = it }
        lastCode = response.code
        lastMessage = response.message
        // Only this code sets isOutOfHearts, and only the next start clears it.
        if (response.ok == false && response.code == "INSUFFICIENT_BALANCE") {
            isOutOfHearts = true
        }
    }

    private fun applySponsorResponse(response: CallBillingSponsorResponseDto) {
        lastCode = response.code
        lastMessage = response.message
    }
}
