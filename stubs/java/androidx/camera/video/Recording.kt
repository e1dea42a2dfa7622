// Stand-in for androidx.camera.video.Recording (CameraX, which no Maven registry here serves; the
// camera is a device): an active video recording. Only the members the app calls.
package androidx.camera.video

class Recording : AutoCloseable {
    // No device records here, so stopping has nothing to finish.
    override fun close() = Unit
}
