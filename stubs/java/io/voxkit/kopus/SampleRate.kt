// Stand-in for io.voxkit.kopus (an Opus codec no Maven registry serves): the sample rates Opus
// supports. Only what WhisperOpusCodec calls.
package io.voxkit.kopus

enum class SampleRate(val hz: Int) {
    RATE_8K(8_000),
    RATE_12K(12_000),
    RATE_16K(16_000),
    RATE_24K(24_000),
    RATE_48K(48_000),
}
