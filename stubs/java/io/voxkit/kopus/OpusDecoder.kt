// Stand-in for io.voxkit.kopus (an Opus codec no Maven registry serves): an Opus decoder that
// hands the work to Concentus, a pure-Java Opus codec. Only what WhisperOpusCodec calls.
package io.voxkit.kopus

import io.github.jaredmdobson.concentus.OpusDecoder as ConcentusDecoder

class OpusDecoder internal constructor(private val decoder: ConcentusDecoder) : AutoCloseable {
    /**
     * Decodes one packet into [output], at most [frameSize] samples per channel (with [fec], the
     * packet's forward error correction data for the frame before it); returns the samples decoded.
     */
    fun decode(packet: ByteArray, frameSize: Int, output: ShortArray, fec: Boolean): Int =
        decoder.decode(packet, 0, packet.size, output, 0, frameSize, fec)

    // Concentus holds no native memory, so there is nothing to free.
    override fun close() = Unit
}
