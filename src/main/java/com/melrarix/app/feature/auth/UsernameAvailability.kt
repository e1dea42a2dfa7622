/*
 * Enum of four states for a username availability check.
 */
package com.melrarix.app.feature.auth

internal enum class UsernameAvailability {
    IDLE,
    CHECKING,
    AVAILABLE,
    UNAVAILABLE
}
