/*
 * Cleanup for a disposable effect. It closes any active recording and then unbinds the camera
 * controller when the effect leaves composition.
 */
package com.melrarix.app.ui.feed

import androidx.camera.video.Recording
import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RecordingDisposable(
    private val controller: LifecycleCameraController,
    private val recordingState: MutableState<Recording?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Closing is skipped when no recording is held.
        recordingState.value?.close()
        controller.unbind()
    }
}
