/*
 * Clears FLAG_SECURE from the activity window on disposal, only when enabled, so screen capture is
 * allowed again; a null activity or window is ignored.
 */
package com.melrarix.app.feature.chats

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class SecureCaptureEffectDisposable(
    private val enabled: Boolean,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        if (!enabled) return
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
