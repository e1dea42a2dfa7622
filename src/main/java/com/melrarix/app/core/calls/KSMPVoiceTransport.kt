/*
 * Names three voice transports, each paired with its raw string value.
 */
package com.melrarix.app.core.calls

internal enum class KSMPVoiceTransport(val raw: String) {
    RELAY("relay"),
    CALL_MEDIA_V1("callMediaV1"),
    WS_BINARY_V1("wsBinaryV1")
}
