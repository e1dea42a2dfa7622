/*
 * Keeps a verification status and the last seen peer identity (Base64) per room and user id in
 * private shared preferences. Every write bumps a revision counter so observers can re-query.
 * observePeerIdentity derives the next status by comparing identities, and confirm forces
 * VERIFIED. Reads treat ultra rooms whose bootstrap mode is not "remote" as verified by default.
 */
package com.melrarix.app.core.whisper

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WhisperVerificationStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val revisionState = MutableStateFlow(0L)
    val revisionFlow: StateFlow<Long> = revisionState.asStateFlow()

    fun rawStatus(roomId: String, userId: Int): WhisperVerificationStatus {
        // A missing key or a stored name matching no constant both yield UNKNOWN.
        val raw = prefs.getString(statusKey(roomId, userId), null) ?: return WhisperVerificationStatus.UNKNOWN
        return runCatching { WhisperVerificationStatus.valueOf(raw) }.getOrDefault(WhisperVerificationStatus.UNKNOWN)
    }

    fun effectiveStatus(room: WhisperRoomSummary, userId: Int): WhisperVerificationStatus {
        val raw = rawStatus(room.id, userId)
        // This default applies only to reads; nothing is written back, so the stored value stays
        // UNKNOWN.
        return if (room.isUltra && room.whisperBootstrapMode != "remote" && raw == WhisperVerificationStatus.UNKNOWN) {
            WhisperVerificationStatus.VERIFIED
        } else {
            raw
        }
    }

    /**
     * Only ultra rooms with "remote" bootstrap are gated; for example, ultra, "remote", raw
     * UNVERIFIED gives false.
     */
    fun shouldAllowWhisperEntry(room: WhisperRoomSummary, userId: Int): Boolean {
        if (!room.isUltra) return true
        if (room.whisperBootstrapMode != "remote") return true
        return effectiveStatus(room, userId) == WhisperVerificationStatus.VERIFIED
    }

    fun observePeerIdentity(
        room: WhisperRoomSummary,
        userId: Int,
        peerIdentity: ByteArray
    ): WhisperVerificationStatus {
        val fingerprint = java.util.Base64.getEncoder().encodeToString(peerIdentity)
        val previousRaw = rawStatus(room.id, userId)
        val storedFingerprint = prefs.getString(identityKey(room.id, userId), null)
        // On first sighting the result is VERIFIED for ultra non-remote rooms, else UNVERIFIED. A
        // differing fingerprint turns VERIFIED into CHANGED and anything else into UNVERIFIED. A
        // match keeps the old status.
        val nextStatus = when {
            storedFingerprint.isNullOrBlank() && room.isUltra && room.whisperBootstrapMode != "remote" ->
                WhisperVerificationStatus.VERIFIED
            storedFingerprint.isNullOrBlank() -> WhisperVerificationStatus.UNVERIFIED
            storedFingerprint != fingerprint && previousRaw == WhisperVerificationStatus.VERIFIED -> WhisperVerificationStatus.CHANGED
            storedFingerprint != fingerprint -> WhisperVerificationStatus.UNVERIFIED
            else -> previousRaw
        }
        // The fingerprint is always overwritten, so after CHANGED a further different identity
        // yields UNVERIFIED.
        prefs.edit()
            .putString(identityKey(room.id, userId), fingerprint)
            .putString(statusKey(room.id, userId), nextStatus.name)
            .apply()
        // apply() updates memory immediately, so readers woken by this bump see the new values.
        revisionState.value += 1L
        return nextStatus
    }

    fun confirm(
        roomId: String,
        userId: Int,
        peerIdentity: ByteArray?
    ) {
        prefs.edit().apply {
            putString(statusKey(roomId, userId), WhisperVerificationStatus.VERIFIED.name)
            // A null identity keeps the stored fingerprint for later comparisons.
            if (peerIdentity != null) {
                putString(identityKey(roomId, userId), java.util.Base64.getEncoder().encodeToString(peerIdentity))
            }
        }.apply()
        revisionState.value += 1L
    }

    fun clearAll() {
        // Afterwards every read falls back to UNKNOWN.
        prefs.edit().clear().apply()
        revisionState.value += 1L
    }

    private fun statusKey(roomId: String, userId: Int) = "status::$userId::$roomId"

    private fun identityKey(roomId: String, userId: Int) = "identity::$userId::$roomId"

    companion object {
        private const val PREFS_NAME = "melrarix_android_whisper_verification"
    }
}
