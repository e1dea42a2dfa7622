/*
 * Two origins a session can record; sessions default to KSMP.
 */
package com.melrarix.app.core.calls

enum class KSMPCallSource {
    KSMP,
    WHISPER_ANON,
}
