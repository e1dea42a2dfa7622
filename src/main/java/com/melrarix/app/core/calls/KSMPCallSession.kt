/*
 * Immutable state of one call: room credentials, direction, start mode and optional caller
 * metadata, with source defaulting to KSMP.
 */
package com.melrarix.app.core.calls

import java.time.OffsetDateTime

data class KSMPCallSession(
    val callId: String,
    val groupId: Int,
    val kind: KSMPCallKind,
    val voiceStartMode: StreamVoiceCallStartMode,
    val roomId: String,
    val roomSecret: String,
    val e2eVersion: Int? = null,
    val callerPubKey: String? = null,
    val isIncoming: Boolean,
    val callerId: Int? = null,
    val expiresAt: OffsetDateTime? = null,
    val source: KSMPCallSource = KSMPCallSource.KSMP,
) {
    /**
     * False if either room id or secret is empty or whitespace-only.
     */
    val isReady: Boolean
        get() = roomId.isNotBlank() && roomSecret.isNotBlank()
}
