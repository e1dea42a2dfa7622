/*
 * Immutable record of one call's identifiers, room credentials and optional metadata; only callId,
 * groupId, kind, roomId and roomSecret are required.
 */
package com.melrarix.app.core.calls

import java.time.OffsetDateTime

data class KSMPCallPayload(
    val callId: String,
    val groupId: Int,
    val kind: KSMPCallKind,
    val roomId: String,
    val roomSecret: String,
    val e2eVersion: Int? = null,
    val callerPubKey: String? = null,
    val expiresAt: OffsetDateTime? = null,
    val callerId: Int? = null,
    val calleeId: Int? = null,
    val signalRoute: KSMPCallSignalRoute? = null,
)
