// Stand-in for io.voxkit.kopus (an Opus codec no Maven registry serves): the encoder factory.
// Only what WhisperOpusCodec calls.
package io.voxkit.kopus

import io.github.jaredmdobson.concentus.OpusEncoder as ConcentusEncoder

fun Opus.encoder(sampleRate: SampleRate, channels: Channels, application: OpusApplication): OpusEncoder =
    OpusEncoder(ConcentusEncoder(sampleRate.hz, channels.count, application.concentus))
