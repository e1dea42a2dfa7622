// Stand-in for androidx.camera.view.LifecycleCameraController (CameraX, which no Maven registry
// here serves; the camera is a device): a camera bound to a lifecycle. Only the members the app
// calls; there is no camera, so binding, analysis and unbinding do nothing.
package androidx.camera.view

import android.content.Context

class LifecycleCameraController(context: Context) {
    fun clearImageAnalysisAnalyzer() = Unit

    fun unbind() = Unit
}
