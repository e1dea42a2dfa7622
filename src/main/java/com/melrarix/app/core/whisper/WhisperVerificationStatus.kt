/*
 * Peer verification states, persisted by name; unrecognised names read back as UNKNOWN.
 */
package com.melrarix.app.core.whisper

enum class WhisperVerificationStatus {
    UNKNOWN,
    UNVERIFIED,
    VERIFIED,
    CHANGED
}
