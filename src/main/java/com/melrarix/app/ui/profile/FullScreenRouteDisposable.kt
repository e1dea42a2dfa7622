/*
 * When Compose disposes the owning effect, this calls the callback with false to clear the
 * full-screen flag.
 */
package com.melrarix.app.ui.profile

import androidx.compose.runtime.DisposableEffectResult

class FullScreenRouteDisposable(
        private val onFullScreenRouteChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onFullScreenRouteChanged(false)
    }
}
