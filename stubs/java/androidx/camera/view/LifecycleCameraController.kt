// Stand-in for androidx.camera.view.LifecycleCameraController (CameraX, which no Maven registry
// here serves; the camera is a device): a camera bound to a lifecycle. Only the members the app
// calls. There is no camera: while bound with an analyzer set, it hands the analyzer a YUV_420_888
// frame ten times a second: the picture a tester placed as camera-stand-in.png in the app's files
// directory (any picture BitmapFactory reads, read anew each frame), else a plain grey 320x240
// frame, as a camera pointed at a grey wall would see. A video
// recording writes what a camera without a sensor records: an MP4 whose movie header holds the
// recorded time and no tracks.
package androidx.camera.view

import android.content.Context
import android.graphics.BitmapFactory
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
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class LifecycleCameraController(context: Context) {
    private val picture = File(context.filesDir, "camera-stand-in.png")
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
            runCatching { val frame = currentFrame(); executor.execute { target.analyze(frame) } }
        }, 0, 100, TimeUnit.MILLISECONDS)
    }

    private fun currentFrame(): ImageProxy {
        val bitmap = picture.takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }
            ?: return Frame(320, 240, System.nanoTime()) { _, plane -> if (plane == 0) 16 else 128 }
        // 4:2:0 takes even sides; each chroma sample is the top-left pixel of its 2x2 block (BT.601, full range).
        val width = bitmap.width and 1.inv()
        val height = bitmap.height and 1.inv()
        val argb = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
        return Frame(width, height, System.nanoTime()) { index, plane ->
            val c = if (plane == 0) argb[index] else argb[(index / (width / 2)) * 2 * width + (index % (width / 2)) * 2]
            val (r, g, b) = Triple((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF)
            when (plane) {
                0 -> (299 * r + 587 * g + 114 * b) / 1000
                1 -> (-169 * r - 331 * g + 500 * b) / 1000 + 128
                else -> (500 * r - 419 * g - 81 * b) / 1000 + 128
            }
        }
    }

    /** A frame whose plane bytes [sample] gives by (index in its plane, plane 0..2 = Y, U, V). */
    private class Frame(override val width: Int, override val height: Int, captured: Long, sample: (Int, Int) -> Int) : ImageProxy {
        override val planes: Array<ImageProxy.PlaneProxy> =
            arrayOf(plane(width, height, 0, sample), plane(width / 2, height / 2, 1, sample), plane(width / 2, height / 2, 2, sample))
        override val imageInfo = object : ImageInfo {
            override val timestamp = captured
        }

        private fun plane(rowWidth: Int, rows: Int, index: Int, sample: (Int, Int) -> Int) = object : ImageProxy.PlaneProxy {
            override val rowStride = rowWidth
            override val pixelStride = 1
            override val buffer: ByteBuffer = ByteBuffer.wrap(ByteArray(rowWidth * rows) { sample(it, index).toByte() })
        }

        override fun close() = Unit
    }
}
