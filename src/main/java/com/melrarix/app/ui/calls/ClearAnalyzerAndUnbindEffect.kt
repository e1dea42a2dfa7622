package com.melrarix.app.ui.calls

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Clears the image analyzer and unbinds the camera controller, ignoring failures of either step.
 */
class ClearAnalyzerAndUnbindEffect(
    private val scope: DisposableEffectScope,
    private val controller: LifecycleCameraController,
) : DisposableEffectResult {
    override fun dispose() {
        // Each step has its own runCatching, so a failure clearing the analyzer still lets unbind
        // run.
        runCatching { controller.clearImageAnalysisAnalyzer() }
        runCatching { controller.unbind() }
    }
}
