// Stand-in for androidx.camera.core.ImageAnalysis (CameraX, which no Maven registry here serves;
// the camera is a device): only the analyzer interface the app hands the camera controller.
package androidx.camera.core

class ImageAnalysis private constructor() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }
}
