/*
 * Decodes Annex B H.264 frames from the caller and renders them to the attached Surface through a
 * MediaCodec decoder. decode queues each frame on a single-threaded coroutine worker. The worker
 * splits the frame into NAL units, pulls out the SPS and PPS, and rebuilds the codec when either
 * changes or the size changes. It then queues the other NAL units as one input sample and drains
 * every ready output buffer to the Surface. Frames are dropped while no Surface is attached,
 * before any SPS and PPS pair has been seen, or when the codec has no free input buffer. Any
 * failure on the worker releases the codec, and the cached parameter sets let the next frame
 * rebuild it.
 */
package com.melrarix.app.core.calls

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Decodes Annex B H.264 frames onto a Surface with MediaCodec, off the caller's thread, one at a
 * time in the order they came. onFirstFrameRendered fires once per codec configuration.
 */
class WhisperH264SurfaceDecoder(
    private val onFirstFrameRendered: (() -> Unit)? = null,
) {
    /**
     * limitedParallelism(1) runs one decode job at a time, so worker jobs never touch the codec
     * fields concurrently.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private var codec: MediaCodec? = null
    private var surface: Surface? = null
    private var configuredWidth = 0
    private var configuredHeight = 0
    /**
     * These are the last SPS and PPS seen, without start codes. They are kept across frames and
     * codec releases, so frames that carry no parameter sets still decode; both stay empty until
     * the first pair arrives.
     */
    private var currentSps = ByteArray(0)
    private var currentPps = ByteArray(0)
    /**
     * This is reset by each configuration and by detaching the Surface, so each new codec reports
     * its first frame once.
     */
    private val signalledFirstFrame = AtomicBoolean(false)

    /**
     * A new non-null Surface is only stored here; a running codec keeps its current output until
     * the next reconfiguration.
     */
    fun attachSurface(surface: Surface?) {
        this.surface = surface
        if (surface == null) {
            releaseCodec()
            signalledFirstFrame.set(false)
        }
    }

    fun decode(
        annexBFrame: ByteArray,
        width: Int,
        height: Int,
    ) {
        // The array is not copied, so the caller must leave it unchanged until the worker has
        // decoded it.
        if (annexBFrame.isEmpty()) return
        scope.launch {
            decodeOnWorker(annexBFrame, width, height)
        }
    }

    fun release() {
        // The worker is cancelled first, so decode jobs that have not started never run, and later
        // decode calls launch nothing that runs.
        scope.cancel()
        releaseCodec()
        surface = null
    }

    private fun decodeOnWorker(
        annexBFrame: ByteArray,
        width: Int,
        height: Int,
    ) {
        // runCatching is inline, so the early returns below leave decodeOnWorker directly and skip
        // onFailure; only thrown exceptions release the codec.
        runCatching {
            val target = surface ?: return
            if (!target.isValid) return

            val nals = splitAnnexB(annexBFrame)
            if (nals.isEmpty()) return

            var sps = currentSps
            var pps = currentPps
            val frameNals = ArrayList<ByteArray>(nals.size)

            // NAL type 7 is SPS, 8 is PPS; everything else belongs to the frame.
            nals.forEach { nal ->
                if (nal.isEmpty()) return@forEach
                // The low five bits of the NAL header hold the unit type, so 0x67 & 0x1F = 7 (SPS)
                // and 0x68 & 0x1F = 8 (PPS).
                val nalType = nal[0].toInt() and 0x1F
                when (nalType) {
                    7 -> sps = nal
                    8 -> pps = nal
                    else -> frameNals += nal
                }
            }

            // For example, a 640x480 keyframe with SPS and PPS builds the codec. A later frame
            // without them reuses the cache, and a 1280x720 frame with the same SPS rebuilds the
            // codec.
            val shouldReconfigure = sps.isNotEmpty() && pps.isNotEmpty() &&
                (codec == null || configuredWidth != width || configuredHeight != height ||
                    !sps.contentEquals(currentSps) || !pps.contentEquals(currentPps))

            // The cache is updated only after shouldReconfigure has compared against the old
            // values; doing it first would make the content checks always equal.
            if (sps.isNotEmpty() && pps.isNotEmpty()) {
                currentSps = sps
                currentPps = pps
            }

            if (shouldReconfigure) {
                configureDecoder(target, width, height, sps, pps)
            }

            // The codec is null until a full SPS and PPS pair has been seen, or after a failure,
            // so frames are dropped here.
            val activeCodec = codec ?: return
            // Input holding only parameter sets may reconfigure the codec but queues nothing.
            if (frameNals.isEmpty()) return

            val sample = buildAnnexBSample(frameNals)
            if (sample.isEmpty()) return

            // A timeout of 0 drops the frame when no input buffer is free, instead of blocking the
            // worker.
            val inputIndex = activeCodec.dequeueInputBuffer(0)
            if (inputIndex < 0) return

            val inputBuffer = activeCodec.getInputBuffer(inputIndex) ?: return
            inputBuffer.clear()
            inputBuffer.put(sample)
            // The presentation time is the current monotonic clock in microseconds, not a
            // timestamp taken from the stream.
            activeCodec.queueInputBuffer(
                inputIndex,
                0,
                sample.size,
                System.nanoTime() / 1000L,
                0,
            )
            drainDecoder(activeCodec)
        }.onFailure {
            releaseCodec()
        }
    }

    private fun configureDecoder(
        target: Surface,
        width: Int,
        height: Int,
        sps: ByteArray,
        pps: ByteArray,
    ) {
        // The old codec is released first, so at most one codec instance is held.
        releaseCodec()

        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            // SPS and PPS arrive here without start codes, as split by splitAnnexB; the codec takes
            // each with its start code.
            setByteBuffer("csd-0", ByteBuffer.wrap(START_CODE + sps))
            setByteBuffer("csd-1", ByteBuffer.wrap(START_CODE + pps))
        }

        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
            // If configure or start throws, the new codec is released and the assignment to codec
            // never happens, so codec stays null after releaseCodec.
            try {
                configure(format, target, null, 0)
                start()
            } catch (e: Exception) {
                runCatching { release() }
                throw e
            }
        }

        // The size is recorded only after start succeeds, so a failed configure leaves 0x0 and the
        // next frame with parameter sets tries again.
        configuredWidth = width
        configuredHeight = height
        signalledFirstFrame.set(false)
    }

    private fun drainDecoder(activeCodec: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        // The loop never blocks. It renders each output buffer to the Surface, continues past
        // format or buffer changes, and returns once no output is ready.
        while (true) {
            when (val outputIndex = activeCodec.dequeueOutputBuffer(info, 0)) {
                MediaCodec.INFO_TRY_AGAIN_LATER,
                MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED,
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) return
                }
                else -> {
                    if (outputIndex >= 0) {
                        activeCodec.releaseOutputBuffer(outputIndex, true)
                        // compareAndSet lets the callback fire only once per configuration, and it
                        // runs on the worker thread.
                        if (signalledFirstFrame.compareAndSet(false, true)) {
                            onFirstFrameRendered?.invoke()
                        }
                    }
                }
            }
        }
    }

    // Converts NAL units into an Annex B sample, the input the platform's H.264 decoder takes: each
    // unit after a 4-byte start code.
    private fun buildAnnexBSample(nalUnits: List<ByteArray>): ByteArray {
        // Each unit takes 4 bytes of start code plus its length, so units of 10 and 20 bytes give
        // 38.
        val totalSize = nalUnits.sumOf { nal -> 4 + nal.size }
        val sample = ByteArray(totalSize)
        var offset = 0
        nalUnits.forEach { nal ->
            START_CODE.copyInto(sample, offset)
            nal.copyInto(sample, offset + 4)
            offset += 4 + nal.size
        }
        return sample
    }

    // Splits an Annex B stream on 3- or 4-byte start codes into NAL units without the start codes.
    private fun splitAnnexB(data: ByteArray): List<ByteArray> {
        val starts = mutableListOf<Pair<Int, Int>>()
        var index = 0
        // A start code needs at least one byte after it, so the last three bytes are never scanned
        // as one. For 00 00 00 01 65 at index 0, is3 is false, is4 is true, and scanning resumes
        // at 4.
        while (index + 3 < data.size) {
            val is3 = data[index] == 0.toByte() && data[index + 1] == 0.toByte() && data[index + 2] == 1.toByte()
            val is4 = index + 4 < data.size &&
                data[index] == 0.toByte() &&
                data[index + 1] == 0.toByte() &&
                data[index + 2] == 0.toByte() &&
                data[index + 3] == 1.toByte()
            if (is3 || is4) {
                val startCodeLength = if (is4) 4 else 3
                starts += index to startCodeLength
                index += startCodeLength
            } else {
                index++
            }
        }
        if (starts.isEmpty()) return emptyList()
        val result = mutableListOf<ByteArray>()
        starts.forEachIndexed { idx, (start, codeLength) ->
            val nalStart = start + codeLength
            // Each unit ends where the next start code begins, and the last one ends at the end of
            // the array.
            val nalEnd = starts.getOrNull(idx + 1)?.first ?: data.size
            // Start codes that are back to back yield no unit, so no empty unit is returned.
            if (nalEnd > nalStart) {
                result += data.copyOfRange(nalStart, nalEnd)
            }
        }
        return result
    }

    /**
     * Each call sits in its own runCatching, so a failing stop still lets release run. The cached
     * SPS and PPS are kept on purpose.
     */
    private fun releaseCodec() {
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        configuredWidth = 0
        configuredHeight = 0
    }

    private companion object {
        /**
         * This array is shared by buildAnnexBSample and configureDecoder and must not be mutated.
         */
        val START_CODE = byteArrayOf(0, 0, 0, 1)
    }
}
