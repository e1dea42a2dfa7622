/*
 * Encodes five frames of a 440 Hz sine through a WhisperOpusCodec built from the BASIC profile,
 * decoding each packet straight back. It then compares the loudness of the last decoded frame with
 * the last input frame. Helpers convert between 16-bit samples and the little-endian byte frames
 * the codec takes.
 */
package com.melrarix.app.core.calls

import com.melrarix.app.core.settings.WhisperCallSettingsStore
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Voice calls' Opus path: 20 ms PCM frames through WhisperOpusCodec and back. */
class WhisperOpusCodecTest {
    @Test
    fun sineFramesSurviveEncodeAndDecode() {
        val profile = VoiceCodecProfiles.forQuality(WhisperCallSettingsStore.VoiceQuality.BASIC)
        val codec = WhisperOpusCodec.create(profile)!!
        // frameBytes holds 16-bit samples of two bytes each, so half of it is the sample count per
        // frame.
        val samplesPerFrame = profile.frameBytes / 2
        var input = ShortArray(0)
        var output = ShortArray(0)
        // Several frames, so the last one is past the codec's start-up delay.
        repeat(5) { frame ->
            input = ShortArray(samplesPerFrame) { i ->
                val t = (frame * samplesPerFrame + i).toDouble() / profile.sampleRate
                (8000 * sin(2 * PI * 440 * t)).toInt().toShort()
            }
            // Time keeps running across frames through frame * samplesPerFrame + i, so the codec
            // sees one continuous tone. The amplitude of 8000 stays well inside the Short range.
            val packet = codec.encode(input.toLittleEndianBytes())!!
            // A packet smaller than the raw frame shows the codec actually compressed it.
            assertTrue(packet.size < profile.frameBytes)
            val decoded = codec.decode(packet)!!
            assertEquals(profile.frameBytes, decoded.size)
            output = decoded.toShorts()
        }
        // Only energy is compared, not samples, because decoded output can lag the input. The
        // range 0.7..1.3 allows 30% either way.
        val ratio = rms(output) / rms(input)
        assertTrue("energy ratio $ratio", ratio in 0.7..1.3)
        codec.release()
        // After release, encode returns null instead of producing a packet.
        assertEquals(null, codec.encode(input))
    }

    private fun ShortArray.toLittleEndianBytes(): ByteArray =
        ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { forEach { putShort(it) } }.array()

    private fun ByteArray.toShorts(): ShortArray {
        val buffer = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
        // Each read of buffer.short consumes two bytes, and size / 2 ignores an odd trailing byte.
        return ShortArray(size / 2) { buffer.short }
    }

    private fun rms(samples: ShortArray): Double = sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
}
