// Stand-in for androidx.camera.view.LifecycleCameraController (CameraX, which no Maven registry
// here serves; the camera is a device): a camera bound to a lifecycle. Only the members the app
// calls. There is no camera: while bound with an analyzer set, it hands the analyzer a plain grey
// 320x240 YUV_420_888 frame ten times a second, as a camera pointed at a grey wall would.
package androidx.camera.view

import android.content.Context
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LifecycleOwner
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
