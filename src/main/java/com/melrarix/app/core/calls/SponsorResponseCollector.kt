/*
 * Passes every collected billing sponsor response event unchanged to the runtime's
 * handleSponsorResponseEvent.
 */
package com.melrarix.app.core.calls

import kotlinx.coroutines.flow.FlowCollector

internal class SponsorResponseCollector(
    private val runtime: KSMPVoiceCallRuntime
) : FlowCollector<KSMPCallBillingSponsorResponseEvent> {
    override suspend fun emit(value: KSMPCallBillingSponsorResponseEvent) {
        runtime.handleSponsorResponseEvent(value)
    }
}
