/*
 * Forwards each collected relay envelope straight to the runtime's handleRelayEnvelope, with no
 * filtering or change.
 */
package com.melrarix.app.core.calls

import com.melrarix.app.core.network.AnonRelayEnvelope

import kotlinx.coroutines.flow.FlowCollector

internal class RelayEnvelopeCollector(
    private val runtime: KSMPVoiceCallRuntime
) : FlowCollector<AnonRelayEnvelope> {
    override suspend fun emit(value: AnonRelayEnvelope) {
        runtime.handleRelayEnvelope(value)
    }
}
