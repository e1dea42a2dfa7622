/*
 * On disposal, clears the controller's image analyzer and then shuts down the analysis executor.
 * Only the clearing is wrapped in runCatching. shutdown lets submitted tasks finish but accepts no
 * new ones, and the controller is not unbound here.
 */
package com.melrarix.app.ui.profile

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import java.util.concurrent.ExecutorService

class WebQrScannerExecutorDisposeHandler(
  private val scope: DisposableEffectScope,
  private val analysisExecutor: ExecutorService,
  private val controller: LifecycleCameraController,
) : DisposableEffectResult {
  override fun dispose() {
    runCatching { controller.clearImageAnalysisAnalyzer() }
    analysisExecutor.shutdown()
  }
}
