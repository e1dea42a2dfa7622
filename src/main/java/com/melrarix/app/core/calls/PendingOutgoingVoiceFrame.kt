/*
 * Pairs a call id with one block of 16-bit PCM samples to send.
 */
package com.melrarix.app.core.calls

internal data class PendingOutgoingVoiceFrame(
    val callId: String,
    val pcm: ShortArray
)
