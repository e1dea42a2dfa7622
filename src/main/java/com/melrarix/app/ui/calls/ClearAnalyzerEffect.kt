package com.melrarix.app.ui.calls

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Clears the image analyzer of the camera controller, ignoring failures.
 */
class ClearAnalyzerEffect(
    private val scope: DisposableEffectScope,
    private val controller: LifecycleCameraController,
) : DisposableEffectResult {
    override fun dispose() {
        // Only the analyzer is cleared and the controller stays bound. Any exception is swallowed.
        runCatching { controller.clearImageAnalysisAnalyzer() }
    }
}
