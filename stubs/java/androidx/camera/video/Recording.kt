// Stand-in for androidx.camera.video.Recording (CameraX, which no Maven registry here serves; the
// camera is a device): an active video recording. Only the members the app calls. Stopping (or
// closing) ends it once; the stand-in camera then writes the file and reports Finalize.
package androidx.camera.video

class Recording internal constructor(private val finish: () -> Unit) : AutoCloseable {
    private var finished = false

    fun stop() {
        if (finished) return
        finished = true
        finish()
    }

    override fun close() = stop()
}
