// Stand-in for io.voxkit.kopus (an Opus codec no Maven registry serves): the channel layout.
// Only what WhisperOpusCodec calls.
package io.voxkit.kopus

enum class Channels(val count: Int) {
    MONO(1),
}
