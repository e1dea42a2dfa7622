package com.melrarix.app.ui.calls

import android.view.Surface
import androidx.compose.runtime.DisposableEffectResult

/**
 * Unbinds the remote video surface on dispose.
 */
class ClearBoundSurfaceEffect(
    private val onBindSurface: (Surface?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
            // Reports null without releasing any Surface itself.
            onBindSurface(null)
        }
}
