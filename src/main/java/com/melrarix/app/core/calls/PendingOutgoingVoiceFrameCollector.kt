/*
 * Feeds each queued outgoing voice frame into the runtime's processOutgoingVoiceFrame, in the
 * order the flow delivers them.
 */
package com.melrarix.app.core.calls

import kotlinx.coroutines.flow.FlowCollector

internal class PendingOutgoingVoiceFrameCollector(
    private val runtime: KSMPVoiceCallRuntime
) : FlowCollector<PendingOutgoingVoiceFrame> {
    override suspend fun emit(value: PendingOutgoingVoiceFrame) {
        runtime.processOutgoingVoiceFrame(value)
    }
}
