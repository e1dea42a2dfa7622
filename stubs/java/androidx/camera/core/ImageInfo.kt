// Stand-in for androidx.camera.core.ImageInfo (CameraX, which no Maven registry here serves; the
// camera is a device): a frame's metadata. Only the members the app calls.
package androidx.camera.core

interface ImageInfo {
    /** Capture time in nanoseconds. */
    val timestamp: Long
}
