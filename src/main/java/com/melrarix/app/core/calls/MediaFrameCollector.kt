/*
 * Turns each collected call media frame into a PendingIncomingVoiceFrame and offers it to the
 * runtime's incomingVoiceFrames through tryEmit instead of a suspending emit, which hands voice
 * data off to the runtime's incoming queue.
 */
package com.melrarix.app.core.calls

import com.melrarix.app.core.network.AnonCallMediaFrame

import kotlinx.coroutines.flow.FlowCollector

internal class MediaFrameCollector(
    private val runtime: KSMPVoiceCallRuntime
) : FlowCollector<AnonCallMediaFrame> {
    override suspend fun emit(value: AnonCallMediaFrame) {
        runtime.incomingVoiceFrames.tryEmit(
            PendingIncomingVoiceFrame(
                callId = value.callId,
                kind = value.kind,
                epoch = value.epoch,
                data = value.data.copyOf()
            )
        )
    }
}
