/*
 * Enumerates three whisper transport profiles; no behaviour is attached here.
 */
package com.melrarix.app.core.whisper

enum class WhisperTransportProfile {
    BUFFER_72H,
    RELAY_SERVER,
    STEALTH_TOR_V1
}
