/*
 * When disposed, reports that the full-screen route is no longer active by passing false to the
 * callback.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.DisposableEffectResult

private class RouteChangeDisposable(
    private val onFullScreenRouteChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onFullScreenRouteChanged(false)
    }
}
