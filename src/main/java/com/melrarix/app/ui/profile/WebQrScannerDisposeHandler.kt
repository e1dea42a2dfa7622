/*
 * Releases a camera controller on disposal by clearing its image analyzer and then unbinding it,
 * each in runCatching so an exception in the first does not skip the second.
 */
package com.melrarix.app.ui.profile

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class WebQrScannerDisposeHandler(
  private val scope: DisposableEffectScope,
  private val controller: LifecycleCameraController,
) : DisposableEffectResult {
  override fun dispose() {
    runCatching { controller.clearImageAnalysisAnalyzer() }
    runCatching { controller.unbind() }
  }
}
