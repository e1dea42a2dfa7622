/*
 * Hands each queued incoming voice frame to the runtime's handleIncomingVoiceFrame, in the order
 * the flow delivers them.
 */
package com.melrarix.app.core.calls

import kotlinx.coroutines.flow.FlowCollector

internal class PendingIncomingVoiceFrameCollector(
    private val runtime: KSMPVoiceCallRuntime
) : FlowCollector<PendingIncomingVoiceFrame> {
    override suspend fun emit(value: PendingIncomingVoiceFrame) {
        runtime.handleIncomingVoiceFrame(value)
    }
}
