// Stand-in for androidx.camera.core.ImageProxy (CameraX, which no Maven registry here serves; the
// camera is a device): a camera frame with its YUV planes. Only the members the app calls.
package androidx.camera.core

import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo

    interface PlaneProxy {
        val rowStride: Int
        val pixelStride: Int
        val buffer: ByteBuffer
    }
}
