// Stand-in for androidx.camera.video.VideoRecordEvent (CameraX, not served here): the events a
// recording reports. The stand-in camera reports only Finalize, once the file is written.
package androidx.camera.video

open class VideoRecordEvent internal constructor(val recordingStats: RecordingStats) {
    class Finalize internal constructor(recordingStats: RecordingStats, val outputResults: OutputResults) : VideoRecordEvent(recordingStats) {
        fun hasError(): Boolean = false

        val error: Int get() = ERROR_NONE

        companion object {
            const val ERROR_NONE = 0
        }
    }
}
