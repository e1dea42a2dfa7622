/*
 * Names the phases the voice call runtime moves between, from idle through active to error.
 */
package com.melrarix.app.core.calls

enum class KSMPVoiceRuntimePhase {
    IDLE,
    OUTGOING,
    INCOMING,
    CONNECTING,
    ACTIVE,
    ERROR
}
