package com.melrarix.app.core.model

import com.melrarix.app.core.calls.KSMPCallKind
import com.melrarix.app.core.calls.KSMPCallPayload
import com.melrarix.app.core.calls.KSMPCallSignalRoute
import java.time.OffsetDateTime

/**
 * callId, groupId, kind and roomId are required, and roomSecret becomes an empty string when
 * absent.
 */
data class KSMPCallPayloadDto(
    val callId: String,
    val groupId: Int,
    val kind: String,
    val roomId: String,
    val roomSecret: String = "",
    val e2eVersion: Int? = null,
    val callerPubKey: String? = null,
    val expiresAt: String? = null,
    val callerId: Int? = null,
    val calleeId: Int? = null,
    val signalRoute: String? = null,
) {
    // Unknown kinds fall back to VOICE, unparsable expiry to null, any route other than TOR to DIRECT.
    fun toDomain(): KSMPCallPayload =
        KSMPCallPayload(
            callId = callId,
            groupId = groupId,
            kind = kind.trim().uppercase().let {
                // Trimming and uppercasing lets " voice " match the constant name VOICE.
                try {
                    // valueOf throws for any name not in the enum, which the catch turns into the
                    // fallback.
                    KSMPCallKind.valueOf(it)
                } catch (_: Throwable) {
                    KSMPCallKind.VOICE
                }
            },
            roomId = roomId,
            roomSecret = roomSecret,
            e2eVersion = e2eVersion,
            callerPubKey = callerPubKey,
            expiresAt = expiresAt?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() },
            callerId = callerId,
            calleeId = calleeId,
            signalRoute = signalRoute?.let {
                // A null route stays null, and " tor " still matches TOR.
                if (it.trim().uppercase() == "TOR") KSMPCallSignalRoute.TOR else KSMPCallSignalRoute.DIRECT
            },
        )
}
