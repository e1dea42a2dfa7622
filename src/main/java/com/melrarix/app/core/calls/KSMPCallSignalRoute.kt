/*
 * Enumerates the two signal routes a payload may optionally carry.
 */
package com.melrarix.app.core.calls

enum class KSMPCallSignalRoute {
    DIRECT,
    TOR,
}
