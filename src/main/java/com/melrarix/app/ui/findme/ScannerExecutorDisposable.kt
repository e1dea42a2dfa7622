/*
 * When the effect is disposed, detaches the image analyzer from the camera controller and shuts
 * down the executor that ran the analysis.
 */
package com.melrarix.app.ui.findme

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import java.util.concurrent.ExecutorService

internal class ScannerExecutorDisposable(
    scope: DisposableEffectScope,
    private val analysisExecutor: ExecutorService,
    private val controller: LifecycleCameraController,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { controller.clearImageAnalysisAnalyzer() }
        // shutdown lets tasks already submitted finish but rejects new ones, and it does not wait
        // for them.
        analysisExecutor.shutdown()
    }
}
