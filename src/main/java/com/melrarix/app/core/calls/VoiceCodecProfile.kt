/*
 * Holds one voice codec setting and works out how many bytes one frame takes.
 */
package com.melrarix.app.core.calls

data class VoiceCodecProfile(
    val kind: String,
    val sampleRate: Int,
    val bitrate: Int,
    val frameDurationMs: Int = 20
) {
    /**
     * Two bytes per sample: 48000 Hz over 20 ms gives 960 samples, so 1920 bytes.
     */
    val frameBytes: Int
        get() = sampleRate * frameDurationMs / 1000 * 2
}
