package com.melrarix.app.core.calls

/**
 * Offers two start modes for a stream voice call: AUTOMATIC or FORCE_TOR.
 */
enum class StreamVoiceCallStartMode {
    AUTOMATIC,
    FORCE_TOR
}
