// Stand-in for androidx.camera.view.LifecycleCameraController (CameraX, which no Maven registry
// here serves; the camera is a device): a camera bound to a lifecycle. Only the members the app
// calls. There is no camera: while bound with an analyzer set, it hands the analyzer a plain grey
// 320x240 YUV_420_888 frame ten times a second, as a camera pointed at a grey wall would. A video
// recording writes what a camera without a sensor records: an MP4 whose movie header holds the
// recorded time and no tracks.
package androidx.camera.view

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.video.AudioConfig
import androidx.core.util.Consumer
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class LifecycleCameraController(context: Context) {
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }
    private var bound = false
    private var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null
    private var frames: ScheduledFuture<*>? = null

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner) = synchronized(this) {
        bound = true
        restart()
    }

    fun setImageAnalysisAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) = synchronized(this) {
        this.analyzer = executor to analyzer
        restart()
    }

    fun clearImageAnalysisAnalyzer() = synchronized(this) {
        analyzer = null
        restart()
    }

    fun unbind() = synchronized(this) {
        bound = false
        restart()
    }

    fun startRecording(
        outputOptions: FileOutputOptions,
        audioConfig: AudioConfig,
        executor: Executor,
        listener: Consumer<VideoRecordEvent>,
    ): Recording {
        val startedAt = SystemClock.elapsedRealtimeNanos()
        return Recording {
            val durationNanos = SystemClock.elapsedRealtimeNanos() - startedAt
            outputOptions.file.writeBytes(emptyMovie(durationNanos / 1_000_000))
            val stats = RecordingStats(durationNanos)
            executor.execute { listener.accept(VideoRecordEvent.Finalize(stats, OutputResults(Uri.fromFile(outputOptions.file)))) }
        }
    }

    /** ftyp (isom) and moov with one mvhd (timescale 1000, the duration in ms). */
    private fun emptyMovie(durationMs: Long): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeInt(20); writeBytes("ftypisom"); writeInt(512); writeBytes("isom")
            writeInt(116); writeBytes("moov")
            writeInt(108); writeBytes("mvhd"); writeInt(0); writeInt(0); writeInt(0)
            writeInt(1000); writeInt(durationMs.toInt()); writeInt(0x00010000); writeShort(0x0100); write(ByteArray(10))
            intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach(::writeInt)
            write(ByteArray(24)); writeInt(1)
        }
        return out.toByteArray()
    }

    private fun restart() {
        frames?.cancel(false)
        val (executor, target) = analyzer?.takeIf { bound } ?: return
        frames = clock.scheduleAtFixedRate({
            runCatching { executor.execute { target.analyze(GreyFrame(System.nanoTime())) } }
        }, 0, 100, TimeUnit.MILLISECONDS)
    }

    private class GreyFrame(captured: Long) : ImageProxy {
        override val width = 320
        override val height = 240
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(plane(width, 16), plane(width / 2, 128), plane(width / 2, 128))
        override val imageInfo = object : ImageInfo {
            override val timestamp = captured
        }

        private fun plane(rowWidth: Int, value: Int) = object : ImageProxy.PlaneProxy {
            override val rowStride = rowWidth
            override val pixelStride = 1
            override val buffer: ByteBuffer =
                ByteBuffer.wrap(ByteArray(rowWidth * if (rowWidth == width) height else height / 2) { value.toByte() })
        }

        override fun close() = Unit
    }
}
