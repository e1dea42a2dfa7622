/*
 * Records microphone audio to an AAC .m4a file in the app cache and returns it as a
 * RecordedVoiceDraft. The three mutable fields describe one session, and stopRecorder clears them
 * together for both finish() and cancel(). elapsedMs() and level() are polled while recording and
 * return 0 when idle.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import kotlin.math.max
import kotlin.math.pow

class ChatVoiceRecorder(context: Context) {
    private val appContext = context.applicationContext
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtMs: Long = 0L

    val isRecording: Boolean
        get() = recorder != null && startedAtMs > 0L

    fun start() {
        // A second start() while recording is ignored, so only one recorder and one file exist at
        // a time.
        if (isRecording) return
        val dir = File(appContext.cacheDir, "chat-voice").also { it.mkdirs() }
        val file = File(dir, "voice_${System.currentTimeMillis()}.m4a")
        val nextRecorder = MediaRecorder()
        try {
            nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            nextRecorder.setAudioEncodingBitRate(128_000)
            nextRecorder.setAudioSamplingRate(44_100)
            nextRecorder.setOutputFile(file.absolutePath)
            nextRecorder.prepare()
            nextRecorder.start()
        } catch (startError: Throwable) {
            runCatching { nextRecorder.reset() }
            runCatching { nextRecorder.release() }
            file.delete()
            throw startError
        }
        // The fields are set only after start succeeds, so isRecording stays false after a failed
        // start.
        recorder = nextRecorder
        outputFile = file
        startedAtMs = SystemClock.elapsedRealtime()
    }

    fun elapsedMs(): Long {
        if (!isRecording) return 0L
        return (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L)
    }

    fun level(): Float {
        val currentRecorder = recorder ?: return 0f
        val amplitude = runCatching { currentRecorder.maxAmplitude }.getOrDefault(0)
        if (amplitude <= 0) return 0f
        // Scales maxAmplitude to 0..1, then applies a 0.58 power to lift quiet input. For example
        // 3277/32767 ≈ 0.1 gives about 0.26.
        val normalized = (amplitude / Short.MAX_VALUE.toFloat()).coerceIn(0f, 1f)
        return normalized.toDouble().pow(0.58).toFloat()
    }

    fun finish(): RecordedVoiceDraft? {
        val file = outputFile
        // Duration is read before stopRecorder resets startedAtMs, which would turn it into 0.
        val durationMs = elapsedMs()
        val stopped = stopRecorder(save = true)
        if (!stopped || file == null || !file.exists()) {
            file?.delete()
            return null
        }
        return RecordedVoiceDraft(
            file,
            max(1, ((durationMs + 999L) / 1000L).toInt()),
            durationMs,
        )
    }

    fun cancel() {
        stopRecorder(save = false)
    }

    // Releases the recorder in every case; the file is kept only when saving after a clean stop.
    private fun stopRecorder(save: Boolean): Boolean {
        val currentRecorder = recorder ?: return false
        val file = outputFile
        val wasStarted = startedAtMs > 0L
        recorder = null
        outputFile = null
        startedAtMs = 0L
        return try {
            if (wasStarted) currentRecorder.stop()
            true
        } catch (_: Throwable) {
            file?.delete()
            false
        } finally {
            runCatching { currentRecorder.reset() }
            runCatching { currentRecorder.release() }
            if (!save) file?.delete()
        }
    }
}
