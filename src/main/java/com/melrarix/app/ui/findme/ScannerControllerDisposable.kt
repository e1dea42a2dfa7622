/*
 * When the scanner effect is disposed, releases the camera controller by clearing its analyzer and
 * unbinding it.
 */
package com.melrarix.app.ui.findme

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class ScannerControllerDisposable(
    scope: DisposableEffectScope,
    private val controller: LifecycleCameraController,
) : DisposableEffectResult {
    override fun dispose() {
        // Separate runCatching calls let unbind still run if clearing the analyzer fails.
        runCatching { controller.clearImageAnalysisAnalyzer() }
        runCatching { controller.unbind() }
    }
}
