/*
 * Converts between little-endian 16-bit mono PCM and Opus packets, using one encoder and one
 * decoder built from a VoiceCodecProfile. Instances come only from create, which returns null if
 * either side cannot be built. Every operation returns null instead of throwing: on empty input,
 * on a failure, or after release. The ShortArray encode, decode and release are synchronized so
 * that closing cannot interleave with coding.
 */
package com.melrarix.app.core.calls

import io.voxkit.kopus.Channels
import io.voxkit.kopus.Opus
import io.voxkit.kopus.OpusApplication
import io.voxkit.kopus.OpusDecoder
import io.voxkit.kopus.OpusEncoder
import io.voxkit.kopus.SampleRate
import io.voxkit.kopus.decoder
import io.voxkit.kopus.encoder
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WhisperOpusCodec private constructor(
    private val profile: VoiceCodecProfile,
    private val encoder: OpusEncoder,
    private val decoder: OpusDecoder,
) {
    /**
     * This is volatile so the unsynchronized byte-array encode sees a release made on another
     * thread.
     */
    @Volatile private var released = false

    fun encode(pcmData: ByteArray): ByteArray? {
        if (released || pcmData.isEmpty()) return null
        // An odd trailing byte is dropped, so 5 bytes give 2 samples.
        val pcmSamples = pcmData.toShortArrayLittleEndian()
        if (pcmSamples.isEmpty()) return null
        return encode(pcmSamples)
    }

    @Synchronized
    fun encode(pcmSamples: ShortArray): ByteArray? {
        if (released || pcmSamples.isEmpty()) return null
        return try {
            // The packet is written into a 4096-byte scratch buffer and trimmed to the size the
            // encoder returns.
            val encoded = ByteArray(MAX_PACKET_BYTES)
            // The whole array is encoded as one frame, so its length sets the frame size in
            // samples.
            val encodedSize = encoder.encode(pcmSamples, pcmSamples.size, encoded)
            if (encodedSize <= 0) null else encoded.copyOf(encodedSize)
        } catch (_: Throwable) {
            null
        }
    }

    @Synchronized
    fun decode(opusData: ByteArray): ByteArray? {
        if (released || opusData.isEmpty()) return null
        return try {
            // Multiplying before dividing keeps the integer result exact, so 48000 * 20 / 1000
            // gives 960 samples. The buffer is twice that, 1920.
            val frameSamples = profile.sampleRate * profile.frameDurationMs / 1000
            val decodedSamples = ShortArray(frameSamples * 2)
            val decodedCount = decoder.decode(opusData, frameSamples, decodedSamples, false)
            // The count is in samples, so each one becomes two bytes.
            if (decodedCount <= 0) null else decodedSamples.toByteArrayLittleEndian(decodedCount)
        } catch (_: Throwable) {
            null
        }
    }

    @Synchronized
    fun release() {
        // A second release returns at once, so closing happens only once.
        if (released) return
        released = true
        runCatching { encoder.close() }
        runCatching { decoder.close() }
    }

    companion object {
        private const val MAX_PACKET_BYTES = 4096

        fun create(profile: VoiceCodecProfile): WhisperOpusCodec? {
            return try {
                // Any other rate, such as 44100, maps to 48 kHz, while decode still sizes its
                // frames from profile.sampleRate.
                val sampleRate = when (profile.sampleRate) {
                    8_000 -> SampleRate.RATE_8K
                    12_000 -> SampleRate.RATE_12K
                    16_000 -> SampleRate.RATE_16K
                    24_000 -> SampleRate.RATE_24K
                    else -> SampleRate.RATE_48K
                }
                val channels = Channels.MONO
                WhisperOpusCodec(
                    profile = profile,
                    encoder = Opus.encoder(sampleRate, channels, OpusApplication.VOIP),
                    decoder = Opus.decoder(sampleRate, channels),
                )
            } catch (_: Throwable) {
                null
            }
        }

        private fun ByteArray.toShortArrayLittleEndian(): ShortArray {
            if (isEmpty()) return ShortArray(0)
            val result = ShortArray(size / 2)
            val buffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
            var index = 0
            while (buffer.remaining() >= 2 && index < result.size) {
                result[index++] = buffer.short
            }
            return result
        }

        private fun ShortArray.toByteArrayLittleEndian(sampleCount: Int): ByteArray {
            // The count is clamped to the buffer, so a count above the array length cannot index
            // past it.
            val safeCount = sampleCount.coerceIn(0, size)
            val result = ByteArray(safeCount * 2)
            val buffer = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN)
            for (index in 0 until safeCount) {
                buffer.putShort(this[index])
            }
            return result
        }
    }
}
