// Stand-in for io.voxkit.kopus (an Opus codec no Maven registry serves): the decoder factory.
// Only what WhisperOpusCodec calls.
package io.voxkit.kopus

import io.github.jaredmdobson.concentus.OpusDecoder as ConcentusDecoder

fun Opus.decoder(sampleRate: SampleRate, channels: Channels): OpusDecoder =
    OpusDecoder(ConcentusDecoder(sampleRate.hz, channels.count))
