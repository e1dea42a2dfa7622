/*
 * Encodes CameraX frames into H.264 Annex B access units with an Android MediaCodec encoder that
 * takes input as byte buffers. Each encode call first makes sure a codec exists for the frame's
 * size, then copies the image planes into I420 or NV12 to match the codec's color format. It
 * queues the frame and collects whatever output is already ready, without waiting. Output is
 * rewritten from length-prefixed NAL units into start-code form, and the stored SPS/PPS is put in
 * front of key frames. A failure inside encode releases the codec, so the next call builds a fresh
 * one.
 */
package com.melrarix.app.core.calls

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Instances come only from create; bitrate and frame rate are kept mutable so updateTarget can
 * change them between configurations.
 */
class WhisperH264Encoder private constructor(
    private var bitrateKbps: Int,
    private var targetFps: Double,
) {
    /**
     * Each layout carries the MediaCodec color-format constant sent as KEY_COLOR_FORMAT, so the
     * bytes built in encode match what the codec was told to expect.
     */
    private enum class InputLayout(val colorFormat: Int) {
        I420(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar),
        NV12(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar),
    }

    companion object {
        fun create(bitrateKbps: Int, fps: Double): WhisperH264Encoder {
            return WhisperH264Encoder(bitrateKbps, fps)
        }
    }

    /**
     * Being a data class, equals and hashCode compare data by array reference, not by content.
     */
    data class EncodedFrame(val data: ByteArray, val width: Int, val height: Int)

    private var codec: MediaCodec? = null
    private var configuredWidth: Int = 0
    private var configuredHeight: Int = 0
    private var inputLayout: InputLayout = InputLayout.I420
    /**
     * Holds the latest SPS/PPS with start codes. It is filled from a format change or a config
     * buffer, and emptied on release and on every reconfigure.
     */
    private var codecConfigAnnexB: ByteArray = ByteArray(0)

    /**
     * Both values are stored for the next configure, but only the bitrate reaches a running codec.
     * It has a 150 kbps floor, so 100 kbps becomes 150000 bps. A setParameters failure is ignored.
     */
    fun updateTarget(bitrateKbps: Int, fps: Double) {
        this.bitrateKbps = bitrateKbps
        this.targetFps = fps
        codec?.let {
            runCatching {
                val params = Bundle().apply {
                    putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, max(150_000, bitrateKbps * 1000))
                }
                it.setParameters(params)
            }
        }
    }

    /**
     * Output lags input, so a call can return none, one or several frames that belong to earlier
     * images. The returns inside runCatching leave encode directly and do not reach getOrElse.
     */
    fun encode(image: ImageProxy): List<EncodedFrame> {
        return runCatching {
            ensureCodecForSize(image.width, image.height)
            val activeCodec = codec ?: return emptyList()
            val inputIndex = activeCodec.dequeueInputBuffer(0)
            // With no free input buffer this image is dropped, but output that is already done is
            // still collected.
            if (inputIndex < 0) return drainOutputs(activeCodec)

            val inputBuffer = activeCodec.getInputBuffer(inputIndex) ?: return emptyList()
            inputBuffer.clear()
            val frameBytes = when (inputLayout) {
                InputLayout.I420 -> toI420(image)
                InputLayout.NV12 -> toNV12(image)
            }
            if (frameBytes.isEmpty()) return emptyList()
            inputBuffer.put(frameBytes, 0, frameBytes.size)

            // The CameraX timestamp is in nanoseconds and MediaCodec wants microseconds, so
            // 33_000_000 ns becomes 33_000 us.
            activeCodec.queueInputBuffer(
                inputIndex,
                0,
                frameBytes.size,
                image.imageInfo.timestamp / 1000L,
                0,
            )

            drainOutputs(activeCodec)
        }.getOrElse {
            release()
            emptyList()
        }
    }

    /**
     * This can be called more than once. Stop and release are wrapped separately, so a failing
     * stop still lets release run. Zeroing the size forces ensureCodecForSize to rebuild.
     */
    fun release() {
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        configuredWidth = 0
        configuredHeight = 0
        codecConfigAnnexB = ByteArray(0)
    }

    private fun ensureCodecForSize(width: Int, height: Int) {
        // The codec is reused only while the size stays the same. Any change in width or height,
        // such as a rotation, rebuilds it.
        if (codec != null && configuredWidth == width && configuredHeight == height) return

        release()

        val mime = MediaFormat.MIMETYPE_VIDEO_AVC
        val encoder = MediaCodec.createEncoderByType(mime)
        val codecInfo = encoder.codecInfo
        val caps = codecInfo.getCapabilitiesForType(mime)
        val colorFormats = caps.colorFormats

        val hasNV12 = colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
        val hasI420 = colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
        val has8BitYuvFlexible =
            colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)

        // NV12 is preferred, then I420. Codecs that list only the flexible format get I420, and
        // NV12 is assumed when none of the three is listed.
        inputLayout = when {
            hasNV12 -> InputLayout.NV12
            hasI420 -> InputLayout.I420
            has8BitYuvFlexible -> InputLayout.I420
            else -> InputLayout.NV12
        }

        val format = MediaFormat.createVideoFormat(mime, width, height).apply {
            setInteger(MediaFormat.KEY_COLOR_FORMAT, inputLayout.colorFormat)
            setInteger(MediaFormat.KEY_BIT_RATE, max(150_000, bitrateKbps * 1000))
            // The frame rate has a floor of 20, so 15.0 fps is configured as 20 and 29.97 becomes
            // 30.
            setInteger(MediaFormat.KEY_FRAME_RATE, max(20, targetFps.roundToInt()))
            // This asks for a key frame about every second, which bounds how long a decoder waits
            // for a point where it can join.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
            setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel32)
        }

        // If configure or start throws, the encoder is released before the error is rethrown. The
        // fields below stay untouched, so codec remains null.
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
        } catch (e: Exception) {
            runCatching { encoder.release() }
            throw e
        }

        codec = encoder
        configuredWidth = width
        configuredHeight = height
        codecConfigAnnexB = ByteArray(0)
    }

    private fun drainOutputs(activeCodec: MediaCodec): List<EncodedFrame> {
        val outputs = mutableListOf<EncodedFrame>()
        val info = MediaCodec.BufferInfo()

        // The loop runs until the codec reports nothing ready. Other negative status codes fall
        // through and are polled again.
        while (true) {
            val outputIndex = activeCodec.dequeueOutputBuffer(info, 0)
            when {
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = activeCodec.outputFormat
                    codecConfigAnnexB = extractCodecConfig(format)
                }
                outputIndex >= 0 -> {
                    val outputBuffer = activeCodec.getOutputBuffer(outputIndex)
                    // Empty buffers are skipped, but every dequeued buffer is still released at
                    // the end of this branch.
                    if (outputBuffer != null && info.size > 0) {
                        outputBuffer.position(info.offset)
                        outputBuffer.limit(info.offset + info.size)
                        val bytes = ByteArray(info.size)
                        outputBuffer.get(bytes)

                        val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                        // A config buffer only replaces the stored SPS/PPS and is never returned
                        // as a frame.
                        if (isConfig) {
                            codecConfigAnnexB = avccToAnnexB(bytes)
                        } else {
                            val annexB = avccToAnnexB(bytes)
                            // Key frames carry the SPS/PPS in front so a decoder can start from them.
                            val final = if ((info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && codecConfigAnnexB.isNotEmpty()) {
                                codecConfigAnnexB + annexB
                            } else {
                                annexB
                            }
                            outputs.add(EncodedFrame(final, configuredWidth, configuredHeight))
                        }
                    }
                    activeCodec.releaseOutputBuffer(outputIndex, false)
                }
            }
        }

        return outputs
    }

    /**
     * For AVC, csd-0 and csd-1 hold the SPS and PPS. Each gets a start code if it lacks one, and
     * the result is empty when both are missing.
     */
    private fun extractCodecConfig(format: MediaFormat): ByteArray {
        val sps = format.getByteBuffer("csd-0")?.let { toByteArray(it) } ?: ByteArray(0)
        val pps = format.getByteBuffer("csd-1")?.let { toByteArray(it) } ?: ByteArray(0)
        if (sps.isEmpty() && pps.isEmpty()) return ByteArray(0)
        return buildByteArray {
            if (sps.isNotEmpty()) {
                if (!hasStartCode(sps)) appendStartCode(this)
                append(this, sps)
            }
            if (pps.isNotEmpty()) {
                if (!hasStartCode(pps)) appendStartCode(this)
                append(this, pps)
            }
        }
    }

    // Turns 4-byte length-prefixed NAL units into start-code-prefixed ones; input that already has a start code or doesn't parse is returned as is.
    private fun avccToAnnexB(bytes: ByteArray): ByteArray {
        // Fewer than 4 bytes cannot hold a length prefix.
        if (bytes.size < 4) return bytes
        if (hasStartCode(bytes)) return bytes
        val nalUnits = ArrayList<ByteArray>()
        var offset = 0
        var totalSize = 0
        // For example, 00 00 00 02 AA BB reads length 2 and becomes 00 00 00 01 AA BB. Units are
        // converted in order until one fails to parse.
        while (offset + 4 <= bytes.size) {
            val nalLength =
                ((bytes[offset].toInt() and 0xFF) shl 24) or
                    ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
                    ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
                    (bytes[offset + 3].toInt() and 0xFF)
            offset += 4
            // A big-endian length with its top bit set turns negative, so this check also stops on
            // it. Units converted before a bad length are kept, and the trailing bytes are
            // dropped.
            if (nalLength <= 0 || offset + nalLength > bytes.size) break
            val annexB = ByteArray(4 + nalLength)
            annexB[0] = 0
            annexB[1] = 0
            annexB[2] = 0
            annexB[3] = 1
            bytes.copyInto(annexB, 4, offset, offset + nalLength)
            nalUnits.add(annexB)
            totalSize += annexB.size
            offset += nalLength
        }
        if (nalUnits.isEmpty()) return bytes

        val out = ByteArray(totalSize)
        var dst = 0
        nalUnits.forEach { unit ->
            unit.copyInto(out, dst)
            dst += unit.size
        }
        return out
    }

    /**
     * The planes are laid out Y, then U, then V, with chroma at half size. A 640x480 frame gives
     * 307200 + 76800 + 76800 = 460800 bytes. Odd sizes round the chroma down.
     */
    private fun toI420(image: ImageProxy): ByteArray {
        val yPlane = extractPlane(image.planes[0], image.width, image.height)
        val uPlane = extractPlane(image.planes[1], image.width / 2, image.height / 2)
        val vPlane = extractPlane(image.planes[2], image.width / 2, image.height / 2)

        val frame = ByteArray(yPlane.size + uPlane.size + vPlane.size)
        yPlane.copyInto(frame, 0, 0, yPlane.size)
        uPlane.copyInto(frame, yPlane.size, 0, uPlane.size)
        vPlane.copyInto(frame, yPlane.size + uPlane.size, 0, vPlane.size)
        return frame
    }

    /**
     * The layout is the full Y plane followed by alternating U,V bytes, so the total size is the
     * same as I420.
     */
    private fun toNV12(image: ImageProxy): ByteArray {
        val yPlane = extractPlane(image.planes[0], image.width, image.height)
        val uPlane = extractPlane(image.planes[1], image.width / 2, image.height / 2)
        val vPlane = extractPlane(image.planes[2], image.width / 2, image.height / 2)

        val frame = ByteArray(yPlane.size + uPlane.size + vPlane.size)
        yPlane.copyInto(frame, 0, 0, yPlane.size)

        var offset = yPlane.size
        for (i in uPlane.indices) {
            frame[offset] = uPlane[i]
            frame[offset + 1] = vPlane[i]
            offset += 2
        }
        return frame
    }

    /**
     * Copies width*height samples, honoring row and pixel stride, so interleaved chroma with a
     * pixel stride of 2 picks every other byte. Reads are clamped because the last row of a plane
     * is often shorter than rowStride.
     */
    private fun extractPlane(plane: ImageProxy.PlaneProxy, width: Int, height: Int): ByteArray {
        val output = ByteArray(width * height)
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val buffer = plane.buffer.duplicate()

        val rowBuffer = ByteArray(rowStride)
        var out = 0
        for (row in 0 until height) {
            buffer.position(min(row * rowStride, buffer.limit()))
            val available = min(rowStride, buffer.remaining())
            buffer.get(rowBuffer, 0, available)
            for (col in 0 until width) {
                output[out++] = rowBuffer[min(col * pixelStride, available - 1)]
            }
        }
        return output
    }

    private fun toByteArray(buffer: ByteBuffer): ByteArray {
        // The whole buffer is copied from position 0 whatever its current position is. The
        // duplicate leaves the original position and limit as they were.
        val copy = buffer.duplicate()
        copy.position(0)
        val out = ByteArray(copy.remaining())
        copy.get(out)
        return out
    }

    /**
     * Only the 4-byte start code is recognized, so data beginning with the 3-byte 00 00 01 counts
     * as having no start code.
     */
    private fun hasStartCode(bytes: ByteArray): Boolean {
        return bytes.size >= 4 && bytes[0] == 0.toByte() && bytes[1] == 0.toByte() &&
            bytes[2] == 0.toByte() && bytes[3] == 1.toByte()
    }

    private fun appendStartCode(list: MutableList<Byte>) {
        list.add(0)
        list.add(0)
        list.add(0)
        list.add(1)
    }

    private fun append(list: MutableList<Byte>, bytes: ByteArray) {
        bytes.forEach { list.add(it) }
    }

    /**
     * Bytes are collected as boxed values and then copied into a primitive array. This is used
     * only for the small SPS/PPS payloads.
     */
    private fun buildByteArray(block: MutableList<Byte>.() -> Unit): ByteArray {
        val values = ArrayList<Byte>()
        block(values)
        val out = ByteArray(values.size)
        for (i in values.indices) {
            out[i] = values[i]
        }
        return out
    }
}
