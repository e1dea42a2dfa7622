/*
 * Separates voice calls from video calls in call events.
 */
package com.melrarix.app.core.calls

enum class KSMPCallKind {
    VOICE,
    VIDEO,
}
