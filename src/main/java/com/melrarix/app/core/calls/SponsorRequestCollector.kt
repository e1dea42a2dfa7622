/*
 * Passes every collected billing sponsor request event unchanged to the runtime's
 * handleSponsorRequestEvent.
 */
package com.melrarix.app.core.calls

import kotlinx.coroutines.flow.FlowCollector

internal class SponsorRequestCollector(
    private val runtime: KSMPVoiceCallRuntime
) : FlowCollector<KSMPCallBillingSponsorRequestEvent> {
    override suspend fun emit(value: KSMPCallBillingSponsorRequestEvent) {
        runtime.handleSponsorRequestEvent(value)
    }
}
