// Stand-in for androidx.camera.video.RecordingStats (CameraX, not served here): what a recording
// has taken so far. Only the members the app calls.
package androidx.camera.video

class RecordingStats internal constructor(val recordedDurationNanos: Long)
