/*
 * Routes each collected binary video frame to the runtime's handleIncomingVideoBinaryFrame as it
 * arrives, without the data copy that MediaFrameCollector makes for voice frames.
 */
package com.melrarix.app.core.calls

import com.melrarix.app.core.network.AnonCallVideoBinaryFrame

import kotlinx.coroutines.flow.FlowCollector

internal class VideoBinaryFrameCollector(
    private val runtime: KSMPVoiceCallRuntime
) : FlowCollector<AnonCallVideoBinaryFrame> {
    override suspend fun emit(value: AnonCallVideoBinaryFrame) {
        runtime.handleIncomingVideoBinaryFrame(value)
    }
}
