// Stand-in for io.voxkit.kopus (an Opus codec no Maven registry serves): an Opus encoder that
// hands the work to Concentus, a pure-Java Opus codec. Only what WhisperOpusCodec calls.
package io.voxkit.kopus

import io.github.jaredmdobson.concentus.OpusEncoder as ConcentusEncoder

class OpusEncoder internal constructor(private val encoder: ConcentusEncoder) : AutoCloseable {
    /** Encodes one frame of [frameSize] samples per channel into [output]; returns the packet size. */
    fun encode(pcm: ShortArray, frameSize: Int, output: ByteArray): Int =
        encoder.encode(pcm, 0, frameSize, output, 0, output.size)

    // Concentus holds no native memory, so there is nothing to free.
    override fun close() = Unit
}
