// Stand-in for androidx.camera.view.LifecycleCameraController (CameraX, which no Maven registry
// here serves; the camera is a device): a camera bound to a lifecycle. Only the members the app
// calls; there is no camera, so binding, analysis and unbinding do nothing. A video recording
// writes what a camera without a sensor records: an MP4 whose movie header holds the recorded
// time and no tracks.
package androidx.camera.view

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.video.AudioConfig
import androidx.core.util.Consumer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.concurrent.Executor

class LifecycleCameraController(context: Context) {
    fun clearImageAnalysisAnalyzer() = Unit

    fun unbind() = Unit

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
}
