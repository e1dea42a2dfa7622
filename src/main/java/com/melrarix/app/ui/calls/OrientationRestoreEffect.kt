package com.melrarix.app.ui.calls

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

/**
 * Restores the orientation the activity had before the call overlay changed it.
 */
class OrientationRestoreEffect(
    private val previousOrientation: Int?,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
            // A null previous orientation or activity leaves the current orientation unchanged.
            previousOrientation?.let { activity?.requestedOrientation = it }
    }
}
